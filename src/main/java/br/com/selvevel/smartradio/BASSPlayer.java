package br.com.selvevel.smartradio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.un4seen.bass.BASS;

/**
 * Player on the BASS library. With a preroll set, start plays the preroll first; the sync proc is
 * set as the end sync of every channel started, so it decides what follows.
 */
public class BASSPlayer extends Player {

    private int mChannel = 0;
    private String mPreroll = "";
    private BASS.SYNCPROC mSyncProc;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BASSPlayer(Context context) {
        super(context);
    }

    public void setPreroll(String url) {
        mPreroll = url;
    }

    public void setSyncProc(BASS.SYNCPROC syncProc) {
        mSyncProc = syncProc;
    }

    @Override
    public synchronized void start(String url) {
        stop();

        String source = Utilities.isNullOrEmpty(mPreroll) ? url : mPreroll;
        int channel = BASS.BASS_StreamCreateURL(source, 0, 0);
        if (channel == 0) {
            final String message = "BASS error " + BASS.BASS_ErrorGetCode() + " opening " + source;
            // Reported after the caller has finished starting, as the error ends the playback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnError(message);
                }
            });
            return;
        }

        if (mSyncProc != null) {
            BASS.BASS_ChannelSetSync(channel, BASS.BASS_SYNC_END, 0, mSyncProc, null);
        }
        BASS.BASS_ChannelPlay(channel, false);
        mChannel = channel;
    }

    @Override
    public synchronized void pause() {
        BASS.BASS_ChannelPause(mChannel);
    }

    @Override
    public synchronized void resume() {
        BASS.BASS_ChannelPlay(mChannel, false);
    }

    @Override
    public synchronized void stop() {
        if (mChannel != 0) {
            BASS.BASS_ChannelStop(mChannel);
            BASS.BASS_StreamFree(mChannel);
            mChannel = 0;
        }
    }

    public boolean isPlaying() {
        return BASS.BASS_ChannelIsActive(mChannel) == BASS.BASS_ACTIVE_PLAYING;
    }

    public boolean isActive() {
        return mChannel != 0 && BASS.BASS_ChannelIsActive(mChannel) != BASS.BASS_ACTIVE_STOPPED;
    }

    public long getLength() {
        return BASS.BASS_ChannelGetLength(mChannel, BASS.BASS_POS_BYTE);
    }

    public long getPosition() {
        return BASS.BASS_ChannelGetPosition(mChannel, BASS.BASS_POS_BYTE);
    }

    public void setPosition(long position) {
        BASS.BASS_ChannelSetPosition(mChannel, position, BASS.BASS_POS_BYTE);
    }

    public double bytesToSeconds(long bytes) {
        return BASS.BASS_ChannelBytes2Seconds(mChannel, bytes);
    }

    /**
     * Downloaded share of the file, in percent.
     */
    public long getBufferProgress() {
        long end = BASS.BASS_StreamGetFilePosition(mChannel, BASS.BASS_FILEPOS_END);
        if (end <= 0) {
            return 0;
        }
        return BASS.BASS_StreamGetFilePosition(mChannel, BASS.BASS_FILEPOS_DOWNLOAD) * 100 / end;
    }
}
