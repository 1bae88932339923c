package br.com.selvevel.smartradio;

import android.content.Context;

/**
 * Abstract playback contract with start, pause, resume and stop on a stream URL. Subclasses report
 * problems through OnError, which reaches the registered OnErrorListener only when one is set and
 * is otherwise dropped.
 */
public abstract class Player {
    Context mContext;
    OnErrorListener mOnErrorListener;

    public Player(Context context) {
        mContext = context;
    }

    public abstract void start(String url);
    public abstract void pause();
    public abstract void resume();
    public abstract void stop();

    protected void OnError(String message) {
        if ( mOnErrorListener != null ) {
            mOnErrorListener.OnError(message);
        }
    }

    public interface OnErrorListener {
        void OnError(String message);
    }
}
