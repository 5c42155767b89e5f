// Stand-in for pedroSG94 rtplibrary's RtmpCamera2 (not served): no camera, encoder or RTMP muxer here, so every publish reports a connection failure.
package com.pedro.rtplibrary.rtmp;

import android.os.Handler;
import android.os.Looper;

import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.rtplibrary.view.OpenGlView;

import net.ossrs.rtmp.ConnectCheckerRtmp;

public class RtmpCamera2 {

    private static final String FAILURE_REASON = "RTMP publishing is not available in this build";

    private final OpenGlView openGlView;
    private final ConnectCheckerRtmp connectChecker;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable reportFailure = new Runnable() {
        @Override
        public void run() {
            if (streaming) connectChecker.onConnectionFailedRtmp(FAILURE_REASON);
        }
    };
    private boolean onPreview = false;
    private boolean streaming = false;
    private boolean frontCamera = true;

    public RtmpCamera2(OpenGlView openGlView, ConnectCheckerRtmp connectChecker) {
        this.openGlView = openGlView;
        this.connectChecker = connectChecker;
    }

    public OpenGlView getGlInterface() {
        return openGlView;
    }

    public void startPreview(CameraHelper.Facing facing, int width, int height, int rotation) {
        frontCamera = facing == CameraHelper.Facing.FRONT;
        openGlView.start();
        onPreview = true;
    }

    public void stopPreview() {
        onPreview = false;
    }

    public boolean isOnPreview() {
        return onPreview;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo) {
        return true;
    }

    public boolean prepareVideo(int width, int height, int fps, int bitrate, int iFrameInterval, int rotation) {
        return true;
    }

    /**
     * The failure comes later via the main looper, never inside this call, where the library would
     * connect and may report success.
     */
    public void startStream(String url) {
        streaming = true;
        handler.post(reportFailure);
    }

    /**
     * Instead of reconnecting as the library does, this only reschedules the failure after delay.
     */
    public void reTry(long delay) {
        handler.removeCallbacks(reportFailure);
        handler.postDelayed(reportFailure, delay);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void stopStream() {
        streaming = false;
        handler.removeCallbacks(reportFailure);
    }
}
