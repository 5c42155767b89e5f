/*
 * Renders camera frames with EGL on its own thread, drawing each frame to a preview surface and,
 * while a recorder is running, a second time into the recorder's input surface. Callers set the
 * output surface texture and the camera preview size before the thread runs, because initGL reads
 * both to build the EGL surfaces and the renderer. Public methods wrap commands in messages passed
 * to sendMessage, and handleMessage dispatches them by their what code. Stopping a recording
 * releases the recorder, checks the saved file in the background and prepares a fresh recorder
 * with the next index; outcomes reach the listener on the UI thread.
 */
package cool.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import androidx.core.util.Pair;

import cool.blaster.R;
import cool.blaster.api.data.CameraError;
import cool.blaster.util.ExKt;
import cool.camera.egl.EglCore;
import cool.camera.egl.EglRender;
import cool.camera.egl.EglSurface;
import cool.camera.recorder.BaseRecorder;
import cool.camera.recorder.CustomRecorder;
import cool.video.VideoInfo;

import java.io.File;

public class RenderThread extends ThreadX {
    private final Context context;
    private final Handler handler;
    private EglCore eglCore;
    private EglSurface eglPreviewSurface;
    private EglSurface eglRecordSurface;
    private EglRender eglRender;
    private SurfaceTextureListener surfaceTextureListener;
    private final boolean useCamera2;
    private final BlasterCamera.OnRecordVideoSavedListener onRecordVideoSavedListener;
    private final int DO_RENDER_MESSAGE = 0;
    private final int DO_SHUTDOWN_MESSAGE = 1;
    private final int DO_SET_SESSION_MESSAGE = 3;
    private final int DO_START_RECORD_MESSAGE = 4;
    private final int DO_STOP_RECORD_MESSAGE = 5;
    private final int DO_SET_FILTER_MESSAGE = 7;
    private final static String LOG_RECORD = "RenderThreadRecord";
    /**
     * Stays -1 until setSurfaceTexture runs; checkScale treats any non-positive size as not yet
     * known.
     */
    private int surfaceWidth = -1;
    private int surfaceHeight = -1;
    private int cameraPreviewWidth = -1;
    private int cameraPreviewHeight = -1;
    private BaseRecorder baseRecorder;
    private boolean glCreated = false;
    private SurfaceTexture inputSurfaceTexture;
    /**
     * Stays 1 until both sizes are known, and is only read when initGL builds the renderer, so
     * later size changes do not reach an existing renderer.
     */
    private float scaleX = 1;
    private float scaleY = 1;
    /**
     * -1 while no record surface exists; set when initSurface binds a recorder's surface and used
     * by reCreateRecorder to measure the clip length.
     */
    public long startRecordTime = -1;
    /**
     * Remembered so that reCreateRecorder can build the next recorder for the same camera with
     * lastIndex + 1.
     */
    private int lastCameraId = -1;
    private int lastIndex = -1;

    private void error(Throwable e) {
        ExKt.sendThrowable(e, 0);
    }

    public RenderThread(Context context, boolean useCamera2, BlasterCamera.OnRecordVideoSavedListener onRecordVideoSavedListener) {
        super("CameraRenderThread");
        this.context = context;
        // Bound to the main looper; listener callbacks are posted through it, and messages for
        // this thread are obtained from it.
        this.handler = new Handler(context.getMainLooper());
        this.useCamera2 = useCamera2;
        this.onRecordVideoSavedListener = onRecordVideoSavedListener;
    }

    public int getWidth() {
        return surfaceWidth;
    }

    public int getHeight() {
        return surfaceHeight;
    }

    public void setCameraPreview(int cameraPreviewWidth, int cameraPreviewHeight) {
        this.cameraPreviewWidth = cameraPreviewWidth;
        this.cameraPreviewHeight = cameraPreviewHeight;
        checkScale();
    }

    public void setSurfaceTexture(SurfaceTexture inputSurfaceTexture, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.inputSurfaceTexture = inputSurfaceTexture;
        // round both dimensions down to a multiple of 16
        while (this.surfaceWidth % 16 != 0) {
            this.surfaceWidth--;
        }
        while (this.surfaceHeight % 16 != 0) {
            this.surfaceHeight--;
        }
        checkScale();
    }

    private void checkScale() {
        // Scales are only computed once all four sizes are positive, so setCameraPreview and
        // setSurfaceTexture may be called in either order and the later call does the work.
        if (this.surfaceWidth > 0 && this.surfaceHeight > 0 && this.cameraPreviewWidth > 0 && this.cameraPreviewHeight > 0) {
            SizeF scale = BlasterUtil.getCameraScale(new Size(surfaceWidth, surfaceHeight), new Size(cameraPreviewWidth, cameraPreviewHeight));

            this.scaleX = scale.getWidth();
            this.scaleY = scale.getHeight();
        }
    }

    public void setZoom(float zoom) {
        // Maps zoom to zoom * 5, clamped to the range 1 to 10: 0.5 gives 2.5, 0 gives 1 and 3
        // gives 10. The call goes straight to the renderer on the caller's thread, not through a
        // message.
        float scale = Math.min(10f, Math.max(1f, zoom * 10f / 2f));
        if (eglRender != null) eglRender.setScale(scale);
    }

    @Override
    public void run() {
        try {
            // If initGL or the message loop throws, the error is reported, the thread sleeps one
            // second and GL resources are released here; after a normal return they are left for
            // the shutdown message to release.
            glCreated = initGL();
            super.run();
        } catch (Throwable e) {
            error(e);
            SystemClock.sleep(1000);
            glCreated = false;
        }

        if (!glCreated) {
            release();
        }
    }

    @Override
    public void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    private void initSurface() {
        // Creates the record surface at most once per recorder, and only once the recorder exposes
        // an input surface; this is also the moment the clip's start time is taken and
        // onStartRecord is sent.
        if (eglRecordSurface == null && baseRecorder != null && baseRecorder.getSurface() != null) {
            eglRecordSurface = eglCore.createSurface(baseRecorder.getSurface());
            startRecordTime = System.currentTimeMillis();
            if (onRecordVideoSavedListener != null) {
                Blaster.runInUI(() -> {
                    if (onRecordVideoSavedListener != null) {
                        onRecordVideoSavedListener.onStartRecord();
                    }
                });
            }
        }
    }

    /**
     * Synchronized on this, like onDraw, so a frame is never drawn while the recorder is being set
     * up. A recorder prepared earlier by reCreateRecorder is reused, so cameraId only matters when
     * none exists, while setIndex always applies the given index.
     */
    private synchronized void startRecorder(int cameraId, int index) {
        try {
            this.lastCameraId = cameraId;
            this.lastIndex = index;
            if (baseRecorder == null) {
                baseRecorder = buildRecorder(surfaceWidth, surfaceHeight, cameraId, index);
            }

            initSurface();
            baseRecorder.setIndex(index);
            baseRecorder.start();

        } catch (Throwable e) {
            error(e);

            Blaster.runInUI(() -> {
                if (onRecordVideoSavedListener != null) {
                    onRecordVideoSavedListener.onVideoError(new CameraError("Can't start recorder", context.getString(R.string.toast_error_internal), null));
                }
            });
        }
    }

    private BaseRecorder buildRecorder(int surfaceWidth, int surfaceHeight, int cameraId, int index) throws Throwable {
        return new CustomRecorder(surfaceWidth, surfaceHeight, cameraId, index);
    }

    /**
     * Runs off the render thread and reports exactly one outcome: an error if the file is no
     * larger than MIN_VIDEO_SIZE, otherwise a saved video or an error, depending on its duration.
     */
    private void videoFix(File outputVideoFile, int index, long duration) {
        if (onRecordVideoSavedListener == null) return;

        if (BlasterCamera.MIN_VIDEO_SIZE >= outputVideoFile.length()) {
            Log.d(LOG_RECORD, "short video #1");

            Blaster.runInUI(() -> {
                if (onRecordVideoSavedListener != null) {
                    onRecordVideoSavedListener.onVideoError(
                            new CameraError(
                                    "This video is too short",
                                    context.getString(R.string.toast_video_duration_min),
                                    null));
                }
            });
            return;
        }

        // A result of 0 means no duration could be read, so the wall-clock length measured in
        // reCreateRecorder is used instead.
        long dur = VideoInfo.Companion.getVideoDuration(Uri.fromFile(outputVideoFile), 0);
        if (dur == 0) dur = duration;

        // Both limits must be exceeded for the clip to count as saved.
        if (dur > 10 && dur > BlasterCamera.MIN_DURATION) {
            // Effectively final copy of dur for the lambda, since dur itself is reassigned above.
            long safeDur = dur;
            Blaster.runInUI(() -> {
                if (onRecordVideoSavedListener != null) {
                    onRecordVideoSavedListener.onVideoSaved(index, new BlasterFile(outputVideoFile), safeDur);
                }
            });

        } else {
            Log.d(LOG_RECORD, "short video #2");

            Blaster.runInUI(() -> {
                if (onRecordVideoSavedListener != null) {
                    onRecordVideoSavedListener.onVideoError(
                            new CameraError(
                                    "This video is too short",
                                    context.getString(R.string.toast_video_duration_min),
                                    null));
                }
            });
        }
    }

    /**
     * Finishes any running recording and then always prepares a new recorder, so the next
     * startRecord can begin at once. The result is always true.
     */
    private boolean reCreateRecorder() {
        if (baseRecorder != null) {
            if (baseRecorder.isRecording()) {
                try {
                    // The true flag marks this as the final frame notification before the recorder
                    // is released.
                    baseRecorder.frameAvailableSoon(eglRender.getSurface(), true);
                    baseRecorder.release();

                    if (onRecordVideoSavedListener != null) {
                        Blaster.runInUI(() -> {
                            if (onRecordVideoSavedListener != null) {
                                onRecordVideoSavedListener.onEndRecord();
                            }
                        });
                    }

                    // For example, a start at 1000 and a release at 4500 give 3500 ms, which must
                    // exceed MIN_DURATION before the file is checked at all.
                    long duration = System.currentTimeMillis() - startRecordTime;
                    startRecordTime = -1;
                    // Index and output file are read from the released recorder before the
                    // reference is dropped below.
                    int index = baseRecorder.getIndex();
                    File outputVideoFile = baseRecorder.getOutputVideoFile();

                    if (onRecordVideoSavedListener != null) {
                        if (duration > BlasterCamera.MIN_DURATION) {
                            Blaster.runInBackground(() -> videoFix(outputVideoFile, index, duration), 60);
                        } else {
                            Blaster.runInUI(() -> {
                                if (onRecordVideoSavedListener != null) {
                                    onRecordVideoSavedListener.onVideoError(new CameraError("Unknown error", context.getString(R.string.toast_video_error), null));
                                }
                            });
                        }
                    }
                } catch (Throwable e) {

                    Log.e(LOG_RECORD, "release", e);

                    error(e);

                    Blaster.runInUI(() -> {
                        if (onRecordVideoSavedListener != null) {
                            onRecordVideoSavedListener.onVideoError(new CameraError("Unknown error", context.getString(R.string.toast_video_error), e));
                        }
                    });

                }
            }

            baseRecorder = null;
        }

        try {
            //вот здесь мы обновляем индекс
            baseRecorder = buildRecorder(surfaceWidth, surfaceHeight, lastCameraId, lastIndex + 1);
            if (eglRecordSurface != null) {
                // The old record surface belongs to the released recorder; clearing it lets
                // initSurface bind the new recorder's surface.
                eglRecordSurface.release();
            }
            eglRecordSurface = null;
        } catch (Throwable e) {
            Log.e(LOG_RECORD, "build record", e);
            if (baseRecorder != null) {
                baseRecorder.release();
                baseRecorder = null;
            }

            error(e);
        }
        // If the new recorder already exposes a surface, this binds it right away, which also
        // stamps startRecordTime and fires onStartRecord.
        initSurface();
        return true;
    }

    private boolean initGL() {
        eglCore = new EglCore(true);
        eglPreviewSurface = eglCore.createSurface(inputSurfaceTexture);
        // The preview surface is made current before EglRender is built, so the GL objects the
        // renderer creates belong to this thread's context.
        eglPreviewSurface.makeCurrent();

        eglRender = new EglRender(context, scaleX, scaleY, surfaceWidth, surfaceHeight, cameraPreviewWidth, cameraPreviewHeight, useCamera2);
        // Every new camera frame on the renderer's input texture queues a render message, which
        // leads to onDraw.
        eglRender.getSurface().setOnFrameAvailableListener(surfaceTexture -> {
            requestRender();
        });
        surfaceTextureAvailable();
        return true;
    }

    private void surfaceTextureAvailable() {
        // Called both from initGL and from setSurfaceTextureListener, so the callback fires from
        // whichever of the two happens last; it is posted to the main thread and the checks are
        // repeated there.
        if (surfaceTextureListener == null || eglRender == null) {
            return;
        }
        handler.post(() -> {
            if (surfaceTextureListener != null && eglRender != null) {
                surfaceTextureListener.onSurfaceTextureAvailable(eglRender.getSurface(), cameraPreviewWidth, cameraPreviewHeight);
            }
        });
    }

    private void release() {
        if (baseRecorder != null) {
            // The recorder is only released while it is still recording; reCreateRecorder has
            // already released one that finished.
            if (isRecording()) {
                baseRecorder.release();
            }
            baseRecorder = null;
        }

        if (eglPreviewSurface != null) {
            eglPreviewSurface.release();
            eglPreviewSurface = null;
        }

        if (eglRecordSurface != null) {
            eglRecordSurface.release();
            eglRecordSurface = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        if (eglRender != null) {
            eglRender.release();
            eglRender = null;
        }
        try {
            join();
        } catch (Throwable e) {
            error(e);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DO_RENDER_MESSAGE:
                onDraw();
                break;
            case DO_SHUTDOWN_MESSAGE:
                // A running recording is finished and reported before GL teardown, then the looper
                // is quit so the thread's loop ends.
                reCreateRecorder();
                release();
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    looper.quit();
                }

                try {
                    join();
                } catch (Throwable ignored) {
                }
                break;
            case DO_SET_SESSION_MESSAGE:
                if (eglRender != null) {
                    eglRender.setMatrix();
                }
                break;

            case DO_START_RECORD_MESSAGE:
                // The payload carries the camera id first and the index second, as built by
                // startRecord.
                if (msg.obj instanceof Pair) {
                    Pair<Integer, Integer> pair = (Pair<Integer, Integer>) msg.obj;
                    startRecorder(pair.first, pair.second);
                }
                break;
            case DO_STOP_RECORD_MESSAGE:
                reCreateRecorder();
                break;
            case DO_SET_FILTER_MESSAGE:
                if (eglRender != null) {
                    eglRender.setShader((Integer) msg.obj);
                }
                break;
        }
    }

    /**
     * Each frame is drawn first into the current preview surface; while recording, it is drawn
     * again into the record surface with the renderer's presentation timestamp, and the encoder is
     * told a frame is ready before the preview is made current again and swapped.
     */
    private void onDraw() {
        synchronized (this) {
            if (!glCreated) {
                return;
            }
            eglRender.update();
            eglRender.drawCore();
            if (isRecording()) {
                // isRecording above guarantees baseRecorder is non-null here; the record surface
                // is bound late if the recorder's surface only appeared after startRecorder ran.
                if (eglRecordSurface == null && baseRecorder.getSurface() != null) {
                    initSurface();
                }
                if (eglRecordSurface != null) {
                    eglRecordSurface.makeCurrent();
                    eglRender.drawCore();
                    eglRecordSurface.setPresentationTime(eglRender.getPresentationTime());
                    eglRecordSurface.swap();
                    baseRecorder.frameAvailableSoon(eglRender.getSurface(), false);
                }
            }
            eglPreviewSurface.makeCurrent();
            // A failed swap of the preview surface queues a shutdown of the thread.
            if (!eglPreviewSurface.swap()) {
                shutdown();
            }
        }
    }

    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        this.surfaceTextureListener = listener;
        surfaceTextureAvailable();
    }

    public void requestRender() {
        sendMessage(handler.obtainMessage(DO_RENDER_MESSAGE), 0);
    }

    public void shutdown() {
        sendMessage(handler.obtainMessage(DO_SHUTDOWN_MESSAGE), 0);
    }

    public void startRecord(int cameraId, int index) {
        sendMessage(handler.obtainMessage(DO_START_RECORD_MESSAGE, new Pair<>(cameraId, index)), 0);
    }

    public void stopRecord() {
        sendMessage(handler.obtainMessage(DO_STOP_RECORD_MESSAGE), 0);
    }

    public void setFilter(int index) {
        sendMessage(handler.obtainMessage(DO_SET_FILTER_MESSAGE, index), 0);
    }

    public boolean isRecording() {
        return baseRecorder != null && baseRecorder.isRecording();
    }

    /**
     * Receives the renderer's input SurfaceTexture, which the camera should feed, together with
     * the camera preview size, on the main thread.
     */
    public interface SurfaceTextureListener {
        void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height);
    }
}
