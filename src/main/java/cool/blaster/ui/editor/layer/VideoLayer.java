/*
 * Plays a looping video with ExoPlayer in a zoom-cropped PlayerView, shows a spinner until the
 * first frame draws, and keeps a separate music player in step with the video. play and pause only
 * change the video's playWhenReady. onIsPlayingChanged then starts or pauses the music and
 * restarts position polling. updateCurrentDuration polls on the UI thread, reports the position to
 * the callback and wraps both players to 0 once maxDuration is reached. onPause saves the
 * position, and onResume prepares the URI again, plays and seeks back. releasePlayer or destroy
 * frees both players.
 */
package cool.blaster.ui.editor.layer;

import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoListener;

import cool.ToggleControl;
import cool.blaster.api.data.Music;
import cool.blaster.app.Application;
import cool.blaster.app.Layer;
import cool.blaster.ui.editor.EditorFragment;
import cool.blaster.ui.widget.FrameLayout;
import cool.blaster.ui.widget.ProgressBar;
import cool.blaster.util.ExKt;

public class VideoLayer extends Layer implements Player.EventListener {
    private final static String TAG = "VideoLayer";
    /**
     * Sentinel for videoPositionOnPause meaning no position has been saved.
     */
    private static final long NO_POSITION = -999;

    /**
     * Polling interval while the position advances normally: 200 ms on devices flagged by
     * ToggleControl, 16 ms otherwise.
     */
    private static final long MIN_DELAY_DURATION = ToggleControl.INSTANCE.isGovnoDevice() ? 200 : 16;

    public interface Callback {
        void onVideoStateChanged(boolean isPlaying);

        void onVideoPositionChanged(long position);

        void onVideoDuration(long duration);

        boolean isActivePinToTime();
    }

    /**
     * The app's own player for the music track, named in full because ExoPlayer's Player is
     * imported.
     */
    private final cool.blaster.app.Player musicPlayer = new cool.blaster.app.Player();
    private final SimpleExoPlayer player;
    private final Callback callback;
    /**
     * A single Runnable instance, so ExKt.cancel can remove the pending poll before a new one is
     * posted.
     */
    private final Runnable updateDurationRunnable = this::updateCurrentDuration;
    /**
     * Set by seekTo so that the next onPositionChanged call is dropped instead of sent to the
     * callback.
     */
    private boolean ignoreSeek = false;
    private Music music = null;
    /**
     * Only values above 0 limit playback; the default of -1 means no limit.
     */
    private long maxDuration = -1;
    /**
     * Stays 0 until the first READY state, when the duration is read once.
     */
    public long videoDuration = 0;

    private Uri currentUri;

    private long videoPositionOnPause = NO_POSITION;

    private ProgressBar progressBar;
    private Size videoSize;
    private Size surfaceSize;

    private long lastPlayerPosition = 0;

    public VideoLayer(FrameLayout backLayout, Callback callback) {
        super(backLayout);
        this.callback = callback;

        player = new SimpleExoPlayer.Builder(getContext()).build();
        // Loops the video without end; onPositionDiscontinuity restarts the music at each wrap.
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        player.setPlayWhenReady(true);
        player.addListener(this);
        player.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Log.d(TAG, "onVideoSizeChanged: width: " + width + " height: " + height + " unn: " + unappliedRotationDegrees + " ratio " + pixelWidthHeightRatio);
                videoSize = new Size(width, height);
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                Log.d(TAG, "onSurfaceSizeChanged: width " + width + " height " + height + "");
                surfaceSize = new Size(width, height);
            }

            @Override
            public void onRenderedFirstFrame() {
                Log.d(TAG, "onRenderedFirstFrame");
                // Hides the spinner created further down in the constructor; this callback only
                // runs after playback has started.
                progressBar.setVisibility(View.GONE);
            }
        });
        PlayerView playerView = new PlayerView(getContext());
        // Zoom mode crops the video to fill the view instead of letterboxing it.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        playerView.setUseController(false);
        playerView.setPlayer(player);
        addView(playerView);
        progressBar = new ProgressBar(getContext());
        addView(progressBar, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));
        progressBar.setColor(Color.WHITE);
        progressBar.resetAnimation();
    }

    /**
     * A null URI is reported through sendThrowable and not prepared; currentUri still becomes
     * null, so onResume skips preparing again.
     */
    public void setUri(Uri uri) {
        currentUri = uri;
        if (uri == null) {
            ExKt.sendThrowable(new NullPointerException("Current uri is null"), 1);
            return;
        }
        player.prepare(Application.Companion.createMediaSource(uri, true));
    }


    /**
     * Prepares the music at 0 or at the video's current position, or releases it when music is
     * null. While the video is loading it stops after that. Otherwise it pauses, seeks the video
     * to 0 if asked, and calls play; the music itself is started from onIsPlayingChanged.
     */
    public void setMusic(Music music, boolean playFromStart) {
        Log.d("EditorFragment", "Video layer setMusic: " + (music == null ? null : music.getName()) + "; is loading; " + isLoading());
        this.music = music;
        if (music != null) {
            long position = playFromStart ? 0 : player.getCurrentPosition();
            musicPlayer.prepare(music.getURI());
            musicPlayer.seekTo(position);
        } else {
            musicPlayer.release();
        }
        if (isLoading()) {
            return;
        }
        pause();
        if (playFromStart) {
            player.seekTo(0);
        }
        play();
    }

    /**
     * Ignored while loading. A playing video is paused first, which also saves that position in
     * videoPositionOnPause.
     */
    public void seekTo(long position) {
        if (this.isLoading()) {
            return;
        }
        if (player.isPlaying()) {
            pause();
        }
        ignoreSeek = true;
        player.seekTo(position);
        if (music != null) {
            musicPlayer.seekTo(position);
        }
    }

    /**
     * Saves the position here so onResume can seek back to it.
     */
    public void pause() {
        player.setPlayWhenReady(false);
        this.videoPositionOnPause = player.getCurrentPosition();
        musicPlayer.pause();
    }

    public void play() {
        player.setPlayWhenReady(true);
    }

    public void onPositionChanged(long position) {
        if (ignoreSeek) {
            ignoreSeek = false;
            return;
        }
        callback.onVideoPositionChanged(position);
    }


    /**
     * Position polling. At or past maxDuration it seeks video and music to 0 and keeps polling.
     */
    private void updateCurrentDuration() {
        // Example: with maxDuration 15000 and a position of 15040, both players seek to 0 and 0 is
        // reported.
        long currentPosition = player.getCurrentPosition();
        if (maxDuration > 0 && currentPosition >= maxDuration) {
            player.seekTo(0);
            if (music != null) {
                musicPlayer.seekTo(0);
            }
            currentPosition = 0;
        }
        onPositionChanged(currentPosition);
        // Removes any pending poll so that at most one stays queued.
        ExKt.cancel(updateDurationRunnable);
        if (player.isPlaying()) {
            // A step of 200 ms or less since the last poll waits MIN_DELAY_DURATION, for example
            // 1000 to 1016. A larger jump, such as the wrap from 15000 to 0, polls again at once.
            // Polling stops when the video is not playing and is restarted by onIsPlayingChanged.
            long delay = Math.abs(currentPosition - lastPlayerPosition) <= 200 ? MIN_DELAY_DURATION : 0;
            ExKt.postUI(updateDurationRunnable, delay);
        }
        lastPlayerPosition = currentPosition;
    }

    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    /**
     * Prepares the saved URI again, then plays, then seeks back to the paused position. seekTo
     * drops the request if the player reports loading.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (currentUri != null) {
            setUri(currentUri);
        }
        play();
        if (videoPositionOnPause != NO_POSITION) {
            seekTo(videoPositionOnPause);
        }
    }

    public void releasePlayer() {
        player.release();
        musicPlayer.release();
    }

    /**
     * Scales a 0–100 value to the player's 0–1 range, so 50 becomes 0.5.
     */
    public void setMusicVolume(int volume) {
        musicPlayer.setVolume(volume / 100f);
    }

    public void setVideoVolume(int volume) {
        player.setVolume(volume / 100f);
    }

    /**
     * Until the first onVideoSizeChanged, returns the screen width by the screen height minus the
     * status bar.
     */
    public Size getVideoSize() {
        if (videoSize == null) {
            return new Size(ExKt.getScreenWidth(), ExKt.getScreenHeight() - ExKt.getStatusBarHeight());
        }
        return videoSize;
    }

    public Size getSurfaceSize() {
        if (surfaceSize == null) {
            return new Size(ExKt.getScreenWidth(), ExKt.getScreenHeight() - ExKt.getStatusBarHeight());
        }
        return surfaceSize;
    }


    public void destroy() {
        releasePlayer();
    }

    public void setMaxDuration(long durationInMs) {
        this.maxDuration = durationInMs;
    }

    private boolean isLoading() {
        return player.isLoading();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        Log.d(TAG, "onTimelineChanged " + reason);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d(TAG, "onTracksChanged");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {

        Log.d(TAG, "onPlayerStateChanged: " +
                "State: " + (state == Player.STATE_IDLE ? "IDLE" :
                state == Player.STATE_BUFFERING ? "Buffering" :
                        state == Player.STATE_READY ? "READY" :
                                state == Player.STATE_ENDED ? "ENDED" : null) +
                "; Play when ready: " + playWhenReady);

        // Runs only on the first READY while videoDuration is still 0, so the callback gets the
        // duration once.
        if (state == Player.STATE_READY && videoDuration == 0) {
            videoDuration = player.getDuration();
            callback.onVideoDuration(videoDuration);
        }
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int reason) {
        Log.d(TAG, "onPlaybackSuppressionReasonChanged " + reason);
    }

    /**
     * Polls once, and the poll posts itself again while playing. The music follows playWhenReady
     * rather than isPlaying, and its volume is set again from EditorFragment.musicVolume as a
     * percent.
     */
    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        boolean playWhenReady = player.getPlayWhenReady();
        Log.d(TAG, "onIsPlayingChanged " + isPlaying + "; Play when ready: " + playWhenReady);
        updateCurrentDuration();
        if (music != null) {
            musicPlayer.setVolume(EditorFragment.musicVolume / 100f);
            if (playWhenReady) {
                musicPlayer.play();
            } else {
                musicPlayer.pause();
            }
        }
        callback.onVideoStateChanged(playWhenReady);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "onRepeatModeChanged " + repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "onShuffleModeEnabledChanged " + shuffleModeEnabled);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.e(TAG, "video error", error);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Log.d(TAG, "onPositionDiscontinuity " + reason);
        // When the looping video wraps on its own, the video and the music both restart from 0 so
        // they stay aligned.
        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            player.seekTo(0);
            if (music != null) {
                musicPlayer.setVolume(EditorFragment.musicVolume / 100f);
                musicPlayer.seekTo(0);
                musicPlayer.play();
            }
            play();

        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "onPlaybackParametersChanged");
    }

    @Override
    public void onSeekProcessed() {
        Log.d(TAG, "onSeekProcessed");
    }
}
