/*
 * Shows one post received through intent extras (title, author, date, image and HTML body) and
 * lets the listener play the post's video or podcast alongside the live stream run by
 * MusicService. The podcast player and the id and title of its post are static, so they outlive
 * this screen. Reopening the post whose podcast is loaded restores the pause icon and the progress
 * timer. Starting a video or podcast pauses the stream with a toggle intent and records that in
 * videoPlayed or wasPlayingStreaming, so the stream is toggled back on in onResume, when the
 * podcast ends, or in finish. A 500 ms timer refreshes the seek bar and the remaining time from
 * the player's byte positions.
 */
package br.com.selvevel.smartradio.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import br.com.selvevel.smartradio.BASSPlayer;
import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.MusicService;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;
import br.com.selvevel.smartradio.VideoPlayer;

import com.loopj.android.image.SmartImageView;
import com.un4seen.bass.BASS;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PostDetailActivity extends AppCompatActivity {
    TextView title;
    TextView author;
    TextView pubDate;
    TextView contentText;
    SmartImageView imageView;
    ImageButton podcastButton;
    SeekBar podcastProgress;
    TextView podcastTime;

    /**
     * Total podcast length in the player's byte units. Zero means it is not yet known, so the
     * timer keeps querying it, and the end of a preroll resets it so the main episode's length is
     * read.
     */
    long maxLength = 0;

    /**
     * Set when a podcast tap paused the live stream, and read when the podcast ends or the screen
     * finishes to switch the stream back on.
     */
    static Boolean wasPlayingStreaming = false;
    /**
     * Shared across screens; podcastId is compared with postId to decide whether this screen
     * controls the loaded podcast.
     */
    public static String podcastId, podcastTitle;
    public static BASSPlayer podcastPlayer;

    Timer timerUpdateUI;
    String postTitle, postContent, postImage, postPubDate, contentTitle,
            postId, postShareLink, postAuthor, postPodcastUrl, postPodcastPreroll,
            postVideoUrl, postVideoPreroll, postYoutubeUrl;
    /**
     * videoPlayed makes onResume restart a stream paused for a video; prerollPlayed skips the
     * video preroll on later plays from this screen.
     */
    Boolean videoPlayed = false, prerollPlayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BaseApplication.multiplasEmissoras()) {
            int style = Utilities.getResourceIdWithPrefixAndType(this, "style", "style");
            getTheme().applyStyle(style, true);
        }

        setContentView(R.layout.activity_posts_detail);

        // Extras must be read first, since every view and the action bar title are filled from
        // them.
        getExtras();

        configureActionBar();

        configureViews();

        // The controls take over a loaded podcast only when it belongs to this post; a podcast
        // from another post leaves this bar disabled with the play icon.
        if (podcastIsActive() && postId.equals(podcastId)) {
            if (podcastPlayer.isPlaying()) {
                podcastButton.setBackgroundResource(R.drawable.pause_branco);
            }

            podcastProgress.setEnabled(true);
            setTimer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (BaseApplication.hasPostDeeplink) {
            finish();
        }

        // Coming back from the video player switches back on the stream that was paused when the
        // video started.
        if (videoPlayed) {
            videoPlayed = false;
            togglePlayback();
        }
    }

    private void configureViews() {
        title = findViewById(R.id.textview_post_title);
        title.setText(postTitle);

        author = findViewById(R.id.textview_post_author);
        author.setText(formatAuthor());

        pubDate = findViewById(R.id.textview_post_pubdate);
        pubDate.setText(formatDate());

        imageView = findViewById(R.id.imageview_post);
        imageView.setImageUrl(postImage);

        configureVideoView();

        configurePodcastBar();

        configureContentTextView();
    }

    /**
     * The button appears only when there is a direct video URL or a YouTube URL, and the literal
     * text "null" counts as no YouTube URL. A direct video takes priority over YouTube, which is
     * handed to an external viewer.
     */
    private void configureVideoView() {
        if (Utilities.isNullOrEmpty(postVideoUrl) && (Utilities.isNullOrEmpty(postYoutubeUrl)
                || postYoutubeUrl.equals("null"))) {
            return;
        }

        ImageButton videoPlayButton = findViewById(R.id.video_play_button);
        final Context context = this;
        videoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utilities.checkListenerLogin(context)) {
                    return;
                }

                if (!Utilities.isNullOrEmpty(postVideoUrl)) {
                    // These branches exclude each other: either the live stream is paused and
                    // remembered, or an active podcast is paused.
                    if (MusicService.getState() == MusicService.State.Playing) {
                        videoPlayed = true;
                        togglePlayback();
                    }
                    else if (podcastIsActive()) {
                        podcastPlayer.pause();
                    }

                    startVideo();
                }
                else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(postYoutubeUrl)));
                }
            }
        });
        videoPlayButton.setVisibility(View.VISIBLE);
    }

    /**
     * The first play shows the preroll, and its completion listener marks it played, launches the
     * main video and closes the preroll screen; later plays pass an empty preroll URL.
     */
    private void startVideo() {
        final Activity self = this;

        MediaPlayer.OnCompletionListener afterPreroll = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                prerollPlayed = true;
                VideoPlayer.createVideoIntent(postVideoUrl, "", self, null);
                if (VideoPlayer.prerollVideo != null) {
                    VideoPlayer.prerollVideo.finish();
                }
            }
        };

        String url = prerollPlayed ? "" : postVideoPreroll;

        VideoPlayer.createVideoIntent(postVideoUrl, url, this, afterPreroll);
    }

    /**
     * The bar is hidden when the post has no podcast. The shared player is created once, with the
     * application context, because the static player outlives this screen.
     */
    private void configurePodcastBar() {
        if (Utilities.isNullOrEmpty(postPodcastUrl)) {
            findViewById(R.id.podcast_bar).setVisibility(View.GONE);
            return;
        }

        if (podcastPlayer == null) {
            podcastPlayer = new BASSPlayer(getApplicationContext());
        }

        // The layout holds two seek bars, and one is picked by API level; it stays disabled until
        // a podcast of this post is loaded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            podcastProgress = findViewById(R.id.old_progress_bar);
        }
        else {
            podcastProgress = findViewById(R.id.new_progress_bar);
        }
        podcastProgress.setVisibility(View.VISIBLE);
        podcastProgress.setEnabled(false);

        podcastButton = findViewById(R.id.play_podcast_button);
        podcastButton.setBackgroundResource(R.drawable.play_branco);

        podcastTime = findViewById(R.id.podcast_timer);

        podcastProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only user drags seek, so the timer's own setProgress calls do not send the
                // player back to the position it just reported; positions share the byte units of
                // maxLength.
                if (b) {
                    podcastPlayer.setPosition(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        podcastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utilities.checkListenerLogin(PostDetailActivity.this)) {
                    return;
                }

                // Started here when onCreate did not start it, which happens when this post had no
                // loaded podcast.
                if (timerUpdateUI == null) {
                    setTimer();
                }

                // The stream is paused before the podcast starts, and the pause is recorded so it
                // can be undone later.
                if (MusicService.getState() == MusicService.State.Playing) {
                    wasPlayingStreaming = true;
                    togglePlayback();
                }

                togglePodcast();
            }
        });
    }

    private void togglePlayback() {
        Utilities.iniciarServico(this, new Intent(MusicService.actionTogglePlayback));
    }

    /**
     * Stopping another post's podcast makes the player inactive, so this post's podcast starts
     * fresh. The end callback is registered before start, so the end of the preroll or episode is
     * handled; with a preroll, its callback registers the episode's end callback later. When the
     * player is already active, the else branch sends the stream toggle and flips the button icon.
     */
    private void togglePodcast() {
        if (!postId.equals(podcastId)) {
            podcastPlayer.stop();
        }

        if (!podcastPlayer.isActive()) {
            if (!Utilities.isNullOrEmpty(postPodcastPreroll)) {
                setPreroll();
            }
            else {
                setPodcastSyncProc();
            }

            podcastTitle = (String) title.getText();
            podcastPlayer.start(postPodcastUrl);
            podcastId = postId;
            podcastProgress.setEnabled(true);
            podcastButton.setBackgroundResource(R.drawable.pause_branco);
        }
        else {
            togglePlayback();
            togglePlayPauseButton();
        }
    }

    private void togglePlayPauseButton() {
        if (podcastPlayer.isPlaying()) {
            podcastButton.setBackgroundResource(R.drawable.play_branco);
        }
        else {
            podcastButton.setBackgroundResource(R.drawable.pause_branco);
        }
    }

    private void setPreroll() {
        // Captured as a final local so the callback can start the episode.
        final String url = postPodcastUrl;

        // The orange tint marks the preroll on the seek bar until the episode starts.
        podcastProgress.getProgressDrawable().setColorFilter(Color.rgb(255, 160, 0), PorterDuff.Mode.SRC_IN);

        // When the preroll ends, start the podcast itself and restore the bar color
        BASS.SYNCPROC syncProc = new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                // The preroll is cleared before the restart, so the next start has no preroll set.
                podcastPlayer.setPreroll("");
                setPodcastSyncProc();
                podcastPlayer.start(url);

                // View changes are posted with runOnUiThread because views may be touched only on
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Resetting the length makes the timer read the episode's length instead
                        // of the preroll's.
                        maxLength = 0;
                        podcastProgress.setEnabled(true);
                        podcastProgress.getProgressDrawable()
                                .setColorFilter(getResources().getColor(R.color.primaryDark), PorterDuff.Mode.SRC_IN);
                    }
                });
            }
        };

        podcastPlayer.setSyncProc(syncProc);

        podcastPlayer.setPreroll(postPodcastPreroll);
    }

    /**
     * At the end of the episode the player is stopped, and podcastId is cleared so no screen
     * treats the podcast as its own. The stream is switched back on if it was paused for the
     * podcast, and the bar and clock are reset.
     */
    private void setPodcastSyncProc() {
        podcastPlayer.setSyncProc(new BASS.SYNCPROC() {
            @Override
            public void SYNCPROC(int handle, int channel, int data, Object user) {
                podcastPlayer.stop();
                podcastId = "";

                if (wasPlayingStreaming) {
                    Utilities.iniciarServico(getApplicationContext(), new Intent(
                            MusicService.actionTogglePlayback));
                    wasPlayingStreaming = false;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        podcastButton.setBackgroundResource(R.drawable.play_branco);
                        podcastProgress.setProgress(0);
                        podcastTime.setText("00:00");
                    }
                });
            }
        });
    }

    /**
     * Runs immediately and then every 500 ms. The length is polled until it is positive, for
     * example 0 while the stream is still opening; the first positive value sets the bar maximum
     * and notifies MusicService once for each reset of maxLength.
     */
    private void setTimer() {
        timerUpdateUI = new Timer();
        timerUpdateUI.schedule(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (maxLength <= 0) {
                            maxLength = podcastPlayer.getLength();
                            podcastProgress.setMax((int) maxLength);

                            if (maxLength > 0) {
                                MusicService.podcastStarted();
                            }
                        }

                        updateTime();
                        updateAudioProgress();
                    }
                });
            }
        }, 0, 500);
    }

    private void configureContentTextView() {
        contentText = findViewById(R.id.textview_post_content);
        contentText.setText(Html.fromHtml(postContent));
        // Makes links inside the HTML body clickable.
        contentText.setMovementMethod(LinkMovementMethod.getInstance());
        contentText.setBackgroundColor(Color.WHITE);
        contentText.setLinkTextColor(Color.BLUE);
    }

    private void configureActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(contentTitle);
        }
    }

    /**
     * When the intent has no extras, every field stays null.
     */
    private void getExtras() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            contentTitle = extras.getString("content-title");
            postId = extras.getString("id");
            postTitle = extras.getString("title");
            postContent = extras.getString("content");
            postImage = extras.getString("image");
            postPubDate = extras.getString("pubDate");
            postAuthor = extras.getString("author");
            postShareLink = extras.getString("shareLink");
            postPodcastUrl = extras.getString("podcastUrl");
            postPodcastPreroll = extras.getString("podcastPreroll");
            postVideoUrl = extras.getString("videoUrl");
            postVideoPreroll = extras.getString("videoPreroll");
            postYoutubeUrl = extras.getString("youtubeUrl");
        }
    }

    private String formatAuthor() {
        if (!Utilities.isNullOrEmpty(postAuthor)) {
            return "por " + postAuthor;
        }
        return "Autor Desconhecido";
    }

    /**
     * Parses a timestamp such as "18-03-05T14:30:00.000-0300" and prints it in the device time
     * zone; on a device at the same offset this gives "05/03/18 - 14h30". A parse failure returns
     * the empty string.
     */
    private String formatDate() {
        Calendar date = Calendar.getInstance();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);

        String formattedDate = "";
        try {
            date.setTime(inputFormat.parse(postPubDate));
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yy' - 'HH'h'mm", Locale.ENGLISH);
            formattedDate = outputFormat.format(date.getTime());
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.post_detail_activity, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.share:
                // Builds text such as "Title" em "Section" followed by a line break and the share
                // link.
                String compartilhamento = String.format("\"%s\" em \"%s\" \n%s", postTitle, contentTitle, postShareLink);
                startActivity(Intent.createChooser(Utilities.getIntentCompartilhamento(compartilhamento, postTitle), "Compartilhe este post"));
                break;
        }

        // The superclass is called for every item, including the ones handled above, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the remaining time as length minus position, converted from bytes to seconds and
     * truncated. For example, 3725.6 s becomes 1 h, 2 min, 5 s and shows "1:02:05", while 125 s
     * shows "02:05".
     */
    private void updateTime() {
        double max = podcastPlayer.bytesToSeconds(maxLength);
        double elapsed = podcastPlayer.bytesToSeconds(podcastPlayer.getPosition());
        double diff = max - elapsed;

        long hours = TimeUnit.SECONDS.toHours((long) diff);
        long minutes = TimeUnit.SECONDS.toMinutes((long) diff - TimeUnit.HOURS.toSeconds(hours));
        long seconds = ((long) diff) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

        String time;
        if (hours > 0) {
            time = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        else {
            time = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        podcastTime.setText(time);
    }

    private void updateAudioProgress() {
        Long progress = podcastPlayer.getPosition();
        podcastProgress.setProgress(progress.intValue());

        // The buffer percentage is scaled to the bar's byte range; for example, 40 with a
        // maxLength of 1,000,000 gives a secondary progress of 400,000.
        long buffer = (podcastPlayer.getBufferProgress() * maxLength) / 100;
        podcastProgress.setSecondaryProgress((int) buffer);
    }

    /**
     * Returns false while the shared player has never been created.
     */
    public static boolean podcastIsActive() {
        return podcastPlayer != null && podcastPlayer.isActive();
    }

    @Override
    protected void onDestroy() {
        // A reopened post starts its own timer in onCreate.
        if (timerUpdateUI != null) {
            timerUpdateUI.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {

        // A paused podcast of this post is stopped when the screen closes, and the stream is
        // switched back on if the podcast had paused it; a podcast that is still playing keeps
        // playing after the screen closes.
        if (podcastIsActive() && !podcastPlayer.isPlaying() && postId.equals(podcastId)) {
            podcastPlayer.stop();

            if (wasPlayingStreaming) {
                togglePlayback();
            }
        }

        super.finish();
    }
}
