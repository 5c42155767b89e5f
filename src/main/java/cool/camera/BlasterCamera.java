/*
 * Runs one camera preview through its lifecycle on the main thread. A bound TextureView is taken
 * out of its parent while a CameraProxy opens on a background thread. The view is then put back,
 * so its surface can start a RenderThread, which in turn calls onSurfaceTextureAvailable, where
 * the camera preview starts. onPause and switchCamera tear this down through unbindTextureView,
 * which also releases the camera, and onResume rebuilds the chain after a 120 ms delay.
 */
package cool.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.ViewGroup;

import cool.ToggleControl;
import cool.blaster.api.data.CameraError;
import cool.blaster.ui.widget.ZoomFrameLayout;
import cool.blaster.util.ExKt;
import cool.camera.l.CameraProxy;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BlasterCamera implements RenderThread.SurfaceTextureListener {

    public static final int STATE_RESUME = 2;
    public static int MIN_DURATION = 100;
    public static int MIN_VIDEO_SIZE = 128;
    private static final int PERMISSION_REQUEST_CODE = 9494;

    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_CREATED = 1;
    private static final int STATE_PAUSE = 3;
    private static final int STATE_DESTROY = 4;


    /**
     * One worker thread, so camera opens run one after another. The pool is static and shared by
     * every instance.
     */
    private static ThreadPoolExecutor threadPool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    private final Context context;
    private boolean isReleased = false;
    private boolean isFrontFacing = true;
    private int state;
    private CameraProxy currentCamera = null;
    private TextureView textureView = null;
    private ViewGroup parentTextureView = null;
    private int textureViewIndex = -1;
    private RenderThread renderThread = null;
    private BlasterCamera.OnRecordVideoSavedListener onRecordVideoSavedListener;
    private boolean cameraStarted = false;
    /**
     * True while an open is running on the pool. runCamera returns early meanwhile, so a second
     * open is never queued.
     */
    private boolean waitCameraInitialization = false;

    public BlasterCamera(Context context, BlasterCamera.OnRecordVideoSavedListener onRecordVideoSavedListener) {
        this.context = context;

        this.state = BlasterCamera.STATE_CREATED;
        this.onRecordVideoSavedListener = onRecordVideoSavedListener;
    }

    public void setFocus(float x, float y, int width, int height){
        if (currentCamera != null && textureView != null){
            currentCamera.setFocus(context, x, y, textureView.getWidth(), textureView.getHeight());
        }
    }

    public int getState() {
        return state;
    }

    /**
     * onPause releases the camera but keeps the bound view, so the onResume posted after the
     * facing flag flips reopens the other camera into the same view.
     */
    public void switchCamera() {
        if (!isPermission(context)) return;
        this.onPause();
        this.currentCamera = null;

        Blaster.runInUI(() -> {
            this.isFrontFacing = !this.isFrontFacing;
            Blaster.runInUI(this::onResume);
        });
    }

    public void startRecord(int orientation) {
        if (renderThread != null && !renderThread.isRecording() && currentCamera != null) {
            renderThread.startRecord(currentCamera.getCameraId(), orientation);
        }
    }

    public void stopRecord() {
        if (renderThread != null) renderThread.stopRecord();
    }

    public void setFilter(int index) {
        if (renderThread != null) renderThread.setFilter(index);
    }

    public boolean isRecording() {
        return renderThread != null && renderThread.isRecording();
    }

    /**
     * isReleased makes this run only once. It also stops runCamera, and any open still in
     * progress, from installing a new camera.
     */
    public void onDestroy() {
        if (isReleased == true) return;
        isReleased = true;
        onRecordVideoSavedListener = null;
        this.unbindTextureView();
        this.state = BlasterCamera.STATE_DESTROY;
        this.parentTextureView = null;
        this.textureView = null;
        this.textureViewIndex = -1;

        if (currentCamera != null) {
            currentCamera.release();
            currentCamera = null;
        }
    }

    public void onPause() {
        if (this.state == BlasterCamera.STATE_PAUSE) return;
        this.state = BlasterCamera.STATE_PAUSE;
        unbindTextureView();
    }

    /**
     * Without camera permission the state is parked at STATE_UNKNOWN, and
     * onRequestPermissionsResult checks for that before resuming.
     */
    public void onResume() {
        if (this.state == BlasterCamera.STATE_RESUME) return;
        if (!isPermission(context)) {
            state = STATE_UNKNOWN;
            BlasterCamera.requestPermission(context);
            return;
        }

        this.state = BlasterCamera.STATE_RESUME;

        ExKt.postUI(() -> {
            this.runCamera(0);
        }, 120L);
    }

    /**
     * The camera zooms itself unless software zoom is toggled on or no camera is open. In those
     * cases the RenderThread applies the zoom.
     */
    public void setZoom(float zoom) {
        if (!ToggleControl.INSTANCE.isSoftwareCameraZoom() && currentCamera != null) {
            currentCamera.setZoom(zoom);
            return;
        }
        if (renderThread != null) {
            renderThread.setZoom(zoom);
        }
    }

    /**
     * Works in two phases. With no camera, it starts an open on the pool and re-enters on the UI
     * thread with runCount + 1. With a camera and no preview yet, it builds the RenderThread and
     * re-adds the view. A failed open sleeps 1 s and retries, so at most six opens run, for
     * runCount 0 to 5.
     */
    private void runCamera(final int runCount) {
        if (!isPermission(context)) return;
        if (waitCameraInitialization || isReleased || runCount > 5) return;

        if (currentCamera == null || cameraStarted) {

            if (currentCamera == null) {
                waitCameraInitialization = true;
                threadPool.execute(() -> {
                    CameraProxy camera = null;
                    try {
                        camera = CameraProxy.newInstance(context, isFrontFacing);
                    } catch (Throwable e) {
                        ExKt.sendThrowable(e, 0);
                        camera = null;
                        SystemClock.sleep(1000);
                    }
                    final CameraProxy opened = camera;
                    Blaster.runInUI(() -> {
                        waitCameraInitialization = false;
                        // A camera that finishes opening after onPause or onDestroy is released
                        // here, since nothing else would release it.
                        if (opened != null && (isReleased || state == STATE_PAUSE)) {
                            opened.release();
                            return;
                        }
                        this.currentCamera = opened;
                        runCamera(runCount + 1);
                    });
                });
            }
        } else if (parentTextureView != null && textureView != null && state == STATE_RESUME) {
            if (parentTextureView.indexOfChild(textureView) != -1 || renderThread != null) {
                unbindTextureView();
            }

            renderThread = new RenderThread(context, !ToggleControl.INSTANCE.isGovnoDevice(), onRecordVideoSavedListener);
            renderThread.setSurfaceTextureListener(this);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                    if (currentCamera == null || isReleased) return;
                    // The target width is 9/16 of the view height, so a surface 1920 pixels tall
                    // asks for 1080x1920. The RenderThread starts only once the camera reports its
                    // preview size.
                    currentCamera.getPreviewSize((int) (9.0F * height / 16.0F), height, (mWidth, mHeight) -> {
                        renderThread.setSurfaceTexture(surfaceTexture, (int) (9.0F * height / 16.0F), height);
                        renderThread.setCameraPreview(mWidth, mHeight);
                        renderThread.start();
                        // Resets the shared zoom value to 0 and applies it, so a new preview
                        // starts unzoomed.
                        setZoom(ZoomFrameLayout.zoomRange = 0);
                    });
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i2) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                }
            });

            // Re-attaching the view at its original index is what lets its surface be created and
            // reach the listener above.
            parentTextureView.addView(textureView, textureViewIndex);
            cameraStarted = true;
        }
    }

    /**
     * The view must already sit inside a ViewGroup. It is removed and its index kept, so runCamera
     * can re-add it in the same place once a camera is open; -1 falls back to index 0.
     */
    public void bindTextureView(TextureView textureView) {
        if (textureView.getParent() == null) {
            throw new RuntimeException("Request attach TextureView to window");
        }

        if (!(textureView.getParent() instanceof ViewGroup)) {
            throw new RuntimeException("Request parent as ViewGroup");
        }
        unbindTextureView();

        this.textureView = textureView;
        parentTextureView = (ViewGroup) this.textureView.getParent();
        textureViewIndex = parentTextureView.indexOfChild(this.textureView);

        if (textureViewIndex == -1) {
            textureViewIndex = 0;
        } else {
            parentTextureView.removeView(this.textureView);
        }
        this.runCamera(0);
    }

    /**
     * textureView, parentTextureView and textureViewIndex are left in place, so a later runCamera
     * can rebuild into the same slot; only onDestroy clears them.
     */
    private void unbindTextureView() {
        if (renderThread != null) {
            renderThread.shutdown();
            renderThread = null;
        }

        if (parentTextureView != null && textureView != null && parentTextureView.indexOfChild(textureView) != -1) {
            parentTextureView.removeView(textureView);
        }

        if (currentCamera != null) {
            currentCamera.release();
            currentCamera = null;
        }

        cameraStarted = false;
    }

    /**
     * The RenderThread calls this with the surface it renders from. The preview starts only in
     * STATE_RESUME and only when a camera is open.
     */
    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
        if (this.state != BlasterCamera.STATE_RESUME) return;
        if (currentCamera != null) {
            currentCamera.startPreview(surfaceTexture, width, height);
        }
    }

    /**
     * A null context counts as no permission. Below API 23 permissions are granted at install, so
     * only the context check applies.
     */
    public static boolean isPermission(Context context) {
        return context != null && (Build.VERSION.SDK_INT < 23 || ExKt.hasPermission(context, Manifest.permission.CAMERA));
    }

    /**
     * Asks for camera and microphone together, but isPermission checks only the camera grant.
     * Without an Activity behind the context, nothing is requested.
     */
    public static void requestPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            ExKt.logEvent("access_camera", null);
            ExKt.logEvent("access_mic", null);

            Activity activity = Blaster.getActivity(context);
            if (activity == null) return;
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Resumes only when onResume left the state at STATE_UNKNOWN, so a pause in the meantime is
     * not overridden.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE && isPermission(context) && state == STATE_UNKNOWN) {
            onResume();
        }
    }

    /**
     * With no RenderThread this returns the current time, so the elapsed recording time works out
     * to zero.
     */
    public long getStartRecordTime() {
        if (renderThread == null) return System.currentTimeMillis();
        return renderThread.startRecordTime;
    }

    public interface OnCaptureImageSavedListener {
        void onImageSaved(final File photoFile);

        default void onError(Throwable throwable) {
        }
    }

    public interface OnRecordVideoSavedListener {
        void onStartRecord();

        void onEndRecord();

        void onVideoError(CameraError error);

        void onVideoSaved(int i, BlasterFile fileVideoPath, long recordTime);
    }
}
