/*
 * Shows a preroll video full screen before the main stream, or opens the stream directly in an
 * external player when there is no preroll. createVideoIntent stores the preroll URL and
 * completion listener in static fields that onCreate reads, so they must be set before the
 * activity starts. The running instance is kept in prerollVideo so the completion listener can
 * finish it, and finish clears it again. Once the video is prepared, a timer moves the progress
 * bar every half second on the UI thread.
 */
package br.com.selvevel.smartradio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends Activity {

    private static String prerollUrl = "";
    private static MediaPlayer.OnCompletionListener completionListener;

    public static VideoPlayer prerollVideo;

    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preroll_video);
        configurePrerollVideo();

        prerollVideo = this;
    }

    private void configurePrerollVideo() {

        final VideoView mVideoView = (VideoView)findViewById(R.id.preroll_video);

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mediaPlayer) {

                setTimer(mVideoView);
                mediaPlayer.start();
            }
        });

        if (completionListener != null)
            mVideoView.setOnCompletionListener(completionListener);

        mVideoView.setVideoURI(Uri.parse(prerollUrl));
        // Tapping the video toggles between pause and play.
        mVideoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mVideoView.isPlaying())
                    mVideoView.pause();
                else
                    mVideoView.start();
            }
        });

        mVideoView.requestFocus();
    }

    /**
     * The bar's maximum is the duration in milliseconds and its progress is the current position,
     * read after 500 ms and then every 500 ms. The update is posted with runOnUiThread because a
     * TimerTask runs on the timer's own thread.
     */
    private void setTimer(final VideoView mVideoView) {

        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.preroll_progress);

        progressBar.setMax(mVideoView.getDuration());

        // A video prepared again replaces the earlier timer; onDestroy cancels the last one.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        progressBar.setProgress(mVideoView.getCurrentPosition());
                    }
                });
            }
        }, 500, 500);
    }

    public static void createVideoIntent(String streamingUrl, String prerollUrl, Activity parentActivity, MediaPlayer.OnCompletionListener completionListener) {

        Intent intent = new Intent();

        if (!Utilities.isNullOrEmpty(prerollUrl)) {

            VideoPlayer.prerollUrl = prerollUrl;
            intent.setClass(parentActivity, VideoPlayer.class);
            VideoPlayer.completionListener = completionListener;
        }
        else {

            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(streamingUrl), "video/*");
        }

        parentActivity.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void finish() {

        prerollVideo = null;
        super.finish();
    }
}
