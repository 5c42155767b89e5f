/*
 * Wraps one ExoPlayer instance for progressive media loaded through a data source factory that
 * shares a single static bandwidth meter. prepare always releases the old player and builds a new
 * one, and that player reuses the same track selector. Every control and query method checks for a
 * missing player, so calls made before prepare or after release do nothing or return 0.
 */
package cool.blaster.app;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import cool.blaster.api.API;
import cool.blaster.util.ExKt;

public class Player {

    private final DataSource.Factory mediaDataSourceFactory;
    /**
     * This is built from Application.Companion.getContext() when the class loads, so that context
     * must be available before Player is first used.
     */
    @SuppressLint("StaticFieldLeak")
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter.Builder(Application.Companion.getContext()).build();
    private final MappingTrackSelector trackSelector;
    private SimpleExoPlayer player = null;

    public Player() {
        // The same bandwidth meter is given to both the outer factory and the HTTP factory, so all
        // transfers feed the same estimate.
        mediaDataSourceFactory = new DefaultDataSourceFactory(
                Application.Companion.getContext(),
                BANDWIDTH_METER,
                new DefaultHttpDataSourceFactory(API.INSTANCE.getUSER_AGENT(), BANDWIDTH_METER));
        trackSelector = new DefaultTrackSelector(Application.Companion.getContext());
    }

    private void createPlayer() {
        // Returns early when a player exists; prepare calls release first, so each prepare builds
        // a fresh player.
        if (player != null) return;

        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // Memory is trimmed when the allocator resets, and it hands out 65536-byte (64 KiB)
        // segments.
        builder.setAllocator(new DefaultAllocator(true, 65536));
        // The minimum and maximum buffer are both 50 s. Playback starts after 100 ms of buffered
        // media, and after a rebuffer it waits for 5 s.
        builder.setBufferDurationsMs(50000, 50000, 100, 5000);
        // -1 is the library's unset value, so the byte target is worked out from the selected
        // tracks.
        builder.setTargetBufferBytes(-1);
        // With false, loading stops once the byte target is reached, even if fewer than 50 s are
        // buffered.
        builder.setPrioritizeTimeOverSizeThresholds(false);
        DefaultLoadControl loadControl = builder.build();

        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(Application.Companion.getContext(), new DefaultRenderersFactory(Application.Companion.getContext()));
        playerBuilder.setTrackSelector(trackSelector);
        playerBuilder.setLoadControl(loadControl);
        player = playerBuilder.build();
    }

    public void prepare(Uri uri) {
        release();
        createPlayer();
        ProgressiveMediaSource mediaSource =
                new ProgressiveMediaSource.Factory(
                        this.mediaDataSourceFactory,
                        new DefaultExtractorsFactory())
                        .createMediaSource(uri);
        // Both flags are true, so the position and the earlier player state are reset for the new
        // source.
        player.prepare(mediaSource, true, true);
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void play() {
        if (player != null)
            player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public long getDuration() {
        // The duration comes from ExKt.getDurationFix and not directly from the player.
        return player == null ? 0 : ExKt.getDurationFix(player);
    }

    public long getCurrentPosition () {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public void seekTo(long positionMs) {
        if (player != null)
            player.seekTo(positionMs);
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

}
