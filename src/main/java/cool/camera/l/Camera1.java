/*
 * Runs a camera preview through the legacy android.hardware.Camera API behind the CameraProxy
 * interface. All state is static, so every instance shares one open camera, one facing flag and
 * one pair of CameraInfo records. The static initializer builds these records: it reads them from
 * Blaster storage, or probes each camera if either record is missing. Size lookup, opening,
 * starting the preview and release are submitted to a single-thread executor, so they run one at a
 * time in submission order. startPreview retries a failed open up to 60 times, and getPreviewSize
 * polls on the UI thread until camera info exists.
 */
package cool.camera.l;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Pair;
import android.util.Size;

import cool.blaster.util.ExKt;
import cool.camera.Blaster;
import cool.camera.camera.CameraInfo;
import cool.camera.camera.Display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Camera1 extends CameraProxy {
    /**
     * Either record stays null if no camera of that facing was found or if probing it threw.
     */
    private static CameraInfo faceCamera;
    private static CameraInfo backCamera;

    /**
     * Non-null only between a successful initCameraInternal and releaseInternal; both run only
     * inside threadPool tasks.
     */
    private static Camera camera;
    private static ThreadPoolExecutor threadPool;

    private static Display lastDisplay;
    private static boolean isFaceCamera = true;

    static {
        // One thread with an unbounded queue, so tasks run strictly one after another in FIFO
        // order and never touch the camera concurrently.
        threadPool = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // Probing may open every camera synchronously on whichever thread first loads this class.
        loadCameraInternal();
    }

    public Camera1(Context context, boolean isFaceCamera) {
        // Writes a static field, so creating any instance switches the facing used by all
        // instances and by queued tasks that read it later.
        Camera1.isFaceCamera = isFaceCamera;
    }

    @Override
    public boolean isFrontFacing() {
        return isFaceCamera;
    }

    @Override
    public int getCameraId() {
        // Unlike getCamera, there is no fallback to the other facing: a missing record yields id
        // 0.
        if (isFaceCamera && faceCamera != null) {
            return faceCamera.getLegacyId();
        }
        if (!isFaceCamera && backCamera != null) {
            return backCamera.getLegacyId();
        }
        return 0;
    }

    @Override
    public int getSensorOrientation() {
        // The preview rotation is instead fixed at 90 degrees by setDisplayOrientation in
        // initCameraInternal.
        return 0;
    }

    @Override
    public void getPreviewSize(int surfaceWidth, int surfaceHeight, CameraSizeCallback cameraSizeCallback) {
        // At least one facing must be known; until then the request is repeated on the UI thread
        // every 60 ms.
        if (backCamera == null && faceCamera == null) {
            // Camera info not loaded yet, ask again shortly
            Blaster.runInUI(() -> getPreviewSize(surfaceWidth, surfaceHeight, cameraSizeCallback), 60);
            return;
        }
        // Runs on the camera worker thread, so the callback is invoked there and not on the UI
        // thread.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Pair<Size, Size> data = prepareSize(surfaceWidth, surfaceHeight, isFaceCamera);
                Size size = null;
                // If front is selected but its record is null, the back camera's sizes are used.
                if (isFaceCamera && faceCamera != null) {
                    size = faceCamera.getSize(data.first, data.second);
                } else if (backCamera != null) {
                    size = backCamera.getSize(data.first, data.second);
                }
                if (size == null) {
                    // Reached when no record exists or CameraInfo.getSize returns no match.
                    cameraSizeCallback.onSize(1280, 720);
                } else {
                    cameraSizeCallback.onSize(size.getWidth(), size.getHeight());
                }
            }
        });
    }

    @Override
    public void setFocus(Context context, float x, float y, int width, int height) {

    }

    @Override
    public boolean setZoom(float zoom) {
        return false;
    }

    @Override
    public void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        // Returns at once; the open and preview start happen later on the worker thread, beginning
        // with attempt 0.
        threadPool.execute(() -> startPreviewInternal(surfaceTexture, width, height, 0));
    }

    @Override
    public void release() {
        // Queued behind any start tasks submitted earlier.
        threadPool.execute(() -> releaseInternal());
    }

    private boolean initCameraInternal(int width, int height) {
        // An already open camera counts as failure here, which makes startPreviewInternal schedule
        // a retry.
        if (camera != null) {
            return false;
        }
        if (getCamera() == null) {
            return false;
        }
        try {
            camera = Camera.open(getCamera().getLegacyId());
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(true);
            // If the size is not supported, setParameters throws and the catch below releases the
            // camera.
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(90);
            return true;
        } catch (Throwable throwable) {
            ExKt.sendThrowable(throwable, 0);
            // Clears camera so that the next attempt can open the device again.
            releaseInternal();
        }
        return false;
    }

    private void releaseInternal() {
        if (camera != null) {
            // Each step has its own try, so a failure in one step still lets the later steps run,
            // including release.
            try {
                camera.setPreviewTexture(null);
            } catch (Throwable throwable) {
                ExKt.sendThrowable(throwable, 0);
            }
            try {
                camera.setPreviewCallbackWithBuffer(null);
            } catch (Throwable throwable) {
                ExKt.sendThrowable(throwable, 0);
            }
            try {
                camera.stopPreview();
            } catch (Throwable throwable) {
                ExKt.sendThrowable(throwable, 0);
            }
            try {
                camera.release();
            } catch (Throwable throwable) {
                ExKt.sendThrowable(throwable, 0);
            }
        }
        // Cleared even when release threw.
        camera = null;
    }

    private void startPreviewInternal(SurfaceTexture surfaceTexture, int width, int height, int tryTime) {
        // Recorded before the limit check, so it holds the latest request even when the attempts
        // are exhausted.
        lastDisplay = new Display(surfaceTexture, width, height);
        // Attempts 0 through 59 run; with the 36 ms pause between failed opens, that is at least
        // about 2.1 s of waiting before giving up.
        if (tryTime >= 60) {
            return;
        }
        if (initCameraInternal(width, height)) {
            try {
                camera.setPreviewTexture(surfaceTexture);
                camera.startPreview();
            } catch (Throwable throwable) {
                ExKt.sendThrowable(throwable, 0);
                releaseInternal();
                // A failed preview start is retried immediately by recursion, with no pause.
                startPreviewInternal(surfaceTexture, width, height, tryTime + 1);
            }
        } else {
            // Camera could not be opened now, retry after a short delay
            threadPool.execute(() -> {
                SystemClock.sleep(36);
                startPreviewInternal(surfaceTexture, width, height, tryTime + 1);
            });
        }
    }

    private CameraInfo getCamera() {
        // Falls back to the back camera when front is selected but missing; returns null if
        // neither is known.
        if (isFaceCamera && faceCamera != null) {
            return faceCamera;
        }
        return backCamera;
    }

    private static void loadCameraInternal() {
        if (faceCamera != null && backCamera != null) {
            return;
        }
        // Records cached by an earlier run; probing happens only if one of them is absent.
        faceCamera = Blaster.getParcelable("face_camera_v15", CameraInfo.CREATOR);
        backCamera = Blaster.getParcelable("back_camera_v15", CameraInfo.CREATOR);
        if (faceCamera != null && backCamera != null) {
            return;
        }

        // Sorts sizes from largest to smallest
        Comparator<Size> comparator = (o1, o2) -> {
            if (o1.getWidth() < o2.getWidth()) {
                return 1;
            } else if (o1.getWidth() > o2.getWidth()) {
                return -1;
            }
            if (o1.getHeight() < o2.getHeight()) {
                return 1;
            } else if (o1.getHeight() > o2.getHeight()) {
                return -1;
            }
            return 0;
        };
        // Each camera must be opened to read its parameters; the first camera of each facing wins,
        // and the loop stops once both are found.
        for (int a = 0; a < Camera.getNumberOfCameras(); a++) {
            Camera temp = null;
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(a, info);
                temp = Camera.open(a);
                Camera.Parameters parameters = temp.getParameters();
                List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
                List<Camera.Size> cameraSizes = parameters.getSupportedPreviewSizes();
                ArrayList<Size> sizes = new ArrayList<>();
                ArrayList<Size> fps = new ArrayList<>();
                for (int i = 0; i < cameraSizes.size(); i++) {
                    Camera.Size size = cameraSizes.get(i);
                    // Of the 1280-wide sizes only 1280x720 is kept
                    if (size.width != 1280 || size.height == 720) {
                        sizes.add(new Size(size.width, size.height));
                    }
                }
                Collections.sort(sizes, comparator);
                for (int[] fpsRange : fpsRanges) {
                    // Each fps range is stored as a Size of (min, max).
                    fps.add(new Size(fpsRange[0], fpsRange[1]));
                }
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && faceCamera == null) {
                    faceCamera = new CameraInfo(a, true, sizes, fps);
                } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && backCamera == null) {
                    backCamera = new CameraInfo(a, false, sizes, fps);
                }
                // Released before the next camera is opened, since only one is held at a time.
                temp.release();
                temp = null;
                if (faceCamera != null && backCamera != null) {
                    break;
                }
            } catch (Throwable throwable) {
                ExKt.sendThrowable(throwable, 0);
                // Release on failure so that a half-probed camera is not left open.
                if (temp != null) {
                    try {
                        temp.release();
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // Only the records that were found are stored, so a facing that is missing is probed again
        // on the next load.
        if (faceCamera != null) {
            Blaster.putParcelable("face_camera_v15", faceCamera);
        }

        if (backCamera != null) {
            Blaster.putParcelable("back_camera_v15", backCamera);
        }
    }

    private static Pair<Size, Size> prepareSize(int width, int height, boolean isFaceCamera) {
        // Long side over short side; 1920x1080 gives about 1.78.
        float screenSizeRate = (float) Math.max(width, height) / Math.min(width, height);
        Size defaultSize;
        if (isFaceCamera) {
            defaultSize = new Size(16, 9);
        } else {
            // The back camera uses 4:3 when the ratio is within 0.1 of 4/3 (1440x1080 gives
            // 1.333); otherwise it uses 16:9, and the front camera always does.
            if (Math.abs(screenSizeRate - 1.3333334F) < 0.1F) {
                defaultSize = new Size(4, 3);
            } else {
                defaultSize = new Size(16, 9);
            }
        }
        int minSide = Math.min(width, height);
        // Integer arithmetic: for 16:9 with minSide 1080, this gives 1080*9/16 = 607.
        int maxSide = minSide * defaultSize.getHeight() / defaultSize.getWidth();
        // First holds the target dimensions and second holds the chosen ratio; both are passed to
        // CameraInfo.getSize.
        return new Pair<>(new Size(minSide, maxSide), defaultSize);
    }
}
