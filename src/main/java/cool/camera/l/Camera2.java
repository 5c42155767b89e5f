/*
 * Wraps a camera2 device behind CameraProxy. The constructor opens the device asynchronously on
 * its own handler thread. The first open callback reads the characteristics, builds the zoom ratio
 * table and the filtered preview sizes, and creates the shared preview request builder.
 * startPreview then builds a capture session on a Surface made from the caller's texture, and the
 * session's configured callback adds targets and applies zoom, which sends the repeating request.
 * Zoom and tap-to-focus edit previewBuilder and re-send it. captureSession and surface are guarded
 * by backgroundCameraLock, and openCameraLock is notified once opening ends, whether it succeeded
 * or not.
 */
package cool.camera.l;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import cool.blaster.util.ExKt;
import cool.camera.Blaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Camera2 extends CameraProxy {
    /**
     * Notified by whichever of onOpened, onDisconnected or onError runs first.
     */
    private final Object openCameraLock = new Object();

    /**
     * Guards captureSession and surface between the caller's thread and the camera handler thread,
     * and is also notified when a session configures or fails.
     */
    private final Object backgroundCameraLock = new Object();

    /**
     * Id string taken from CameraManager.getCameraIdList() at index cameraId.
     */
    private final String localCameraId;

    /**
     * 1 when a front camera was requested, otherwise 0. Used as the index into the id list and in
     * the thread name.
     */
    private final int cameraId;

    /**
     * Set only in onOpened, after the characteristics-derived fields, and cleared on disconnect,
     * error or release. getPreviewSize polls it to know when opening is done.
     */
    private CameraDevice camera;

    /**
     * volatile because it is written on the handler thread and read by getPreviewSize on another
     * thread.
     */
    private volatile boolean openFailed;

    private CameraCaptureSession captureSession;

    /**
     * Added as an extra request target in onConfigured when it is non-null.
     */
    private Surface videoRecorderSurface;
    private CameraCharacteristics characteristics;
    private Integer sensorOrientation;
    private Boolean isFrontFacing;
    /**
     * Normalized 0..1 value last applied by setZoom, reapplied whenever a session is configured or
     * startPreview finds a live session.
     */
    private float currentZoomValue;
    /**
     * Zoom percentages rising from 100 to the maximum digital zoom times 100. Null when the camera
     * reports no positive maximum.
     */
    private List<Integer> zoomRatios = null;
    /**
     * SurfaceTexture output sizes that pass the filter in checkCameraFeatures, sorted by width and
     * then height.
     */
    private List<Size> previewSizes = null;

    /**
     * Looper thread that runs the device callbacks, the session callbacks and the repeating
     * request.
     */
    private HandlerThread thread;

    private Handler handler;

    /**
     * Maps the normalized -1000..1000 focus space to preview pixels. previewToCameraMatrix holds
     * its inverse, and both are rebuilt on every focus tap.
     */
    private final Matrix cameraToPreviewMatrix = new Matrix();
    private final Matrix previewToCameraMatrix = new Matrix();

    /**
     * Created in onOpened. It later gains targets in onConfigured, the crop region from setZoom
     * and the AF/AE regions from focus.
     */
    private CaptureRequest.Builder previewBuilder;
    private SurfaceTexture previewSurfaceTexture;
    private Size previewSize;

    /**
     * Wraps previewSurfaceTexture. It is replaced on every createCaptureSession and released in
     * release.
     */
    private Surface surface;

    /**
     * Returns before the device is open. Any failure here, including an id list too short for
     * index 1, quits the thread and is rethrown as a CameraException.
     */
    @SuppressLint("MissingPermission")
    public Camera2(Context context, boolean isFrontCamera) throws CameraException {
        try {
            cameraId = isFrontCamera ? 1 : 0;
            final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            if (manager == null) {
                throw new CameraException("Error get camera manager");
            }

            localCameraId = manager.getCameraIdList()[cameraId];

            thread = new HandlerThread("Camera2Thread_" + cameraId);
            thread.start();
            // The Handler on the new looper makes every open callback run on that thread rather
            // than on the caller's.
            handler = new Handler(thread.getLooper());

            manager.openCamera(localCameraId, new CameraDevice.StateCallback() {
                // Only the first of onOpened, onDisconnected or onError does its work, so a later
                // disconnect after a successful open neither clears camera nor notifies again.
                private boolean isFirstCallback = true;

                @Override
                public void onOpened(CameraDevice camera2) {
                    if (isFirstCallback) {
                        isFirstCallback = false;
                        try {
                            characteristics = manager.getCameraCharacteristics(localCameraId);
                            // Must run before camera is assigned, because a non-null camera tells
                            // getPreviewSize that previewSizes is ready.
                            checkCameraFeatures();
                            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                            isFrontFacing = lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT;

                            // Assigned only after the characteristics fields are set.
                            // createPreviewRequest reads this field, so the order matters.
                            camera = camera2;
                            createPreviewRequest();

                        } catch (Throwable e) {
                            ExKt.sendThrowable(e, 0);
                            // openFailed is set only when the failure came before camera was
                            // assigned, which lets getPreviewSize stop polling.
                            openFailed = camera == null;
                        }
                        synchronized (openCameraLock) {
                            openCameraLock.notifyAll();
                        }
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera2) {
                    if (isFirstCallback) {
                        isFirstCallback = false;
                        camera = null;
                        openFailed = true;
                        // Closes the device that was handed in, because the camera field was never
                        // set for it.
                        camera2.close();
                        synchronized (openCameraLock) {
                            openCameraLock.notifyAll();
                        }
                    }
                }

                @Override
                public void onError(CameraDevice camera2, int error) {
                    // The error code is logged on every call, including calls after the first one.
                    Log.e("CameraLogNew", "camera error: " + error);
                    if (isFirstCallback) {
                        isFirstCallback = false;
                        camera = null;
                        openFailed = true;
                        camera2.close();
                        synchronized (openCameraLock) {
                            openCameraLock.notifyAll();
                        }
                    }
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    // Only consumes the first-callback flag, so a close before open blocks the
                    // other callbacks from acting.
                    if (isFirstCallback) {
                        isFirstCallback = false;
                    }
                }
            }, handler);
        } catch (Throwable e) {
            // Reports the error, stops the handler thread started above, and rethrows wrapped so
            // the caller sees one exception type.
            ExKt.sendThrowable(e, 0);
            if (thread != null) {
                thread.quitSafely();
            }
            throw new CameraException(e);
        }
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public boolean isFrontFacing() {
        try {
            return isFrontFacing != null && isFrontFacing;
        } catch (Throwable e) {
            ExKt.sendThrowable(e, 0);
        }
        return false;
    }

    /**
     * Maps value to an index in zoomRatios and crops the active array around its center. For
     * example, with 71 ratios (max zoom 2), value 0.5 gives ceil(35.5) = 36, so the ratio is about
     * 1.42, while value 1 gives 71, clamped to 70, so the ratio is 2.0. On a 4000x3000 array a
     * ratio of 2 yields the crop (1000,750,3000,2250).
     */
    @Override
    public boolean setZoom(float value) {
        // Returns false until onOpened has built both the zoom table and the builder.
        if (zoomRatios == null || previewBuilder == null) {
            return false;
        }
        if (value < 0) {
            value = 0;
        } else if (value > 1) {
            value = 1;
        }
        int ratioIndex = (int) Math.ceil(zoomRatios.size() *
                value);
        // ceil of size times value reaches size itself when value is 1, so the index is clamped to
        // the last entry.
        ratioIndex = Math.min(ratioIndex, zoomRatios.size() - 1);
        float zoomRatio = zoomRatios.get(ratioIndex) / 100.0f;


        Rect sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensorSize == null) {
            return false;
        }

        int centerX = sensorSize.width() / 2;
        int centerY = sensorSize.height() / 2;

        int sizeX = (int) (sensorSize.width() / (2.0 * zoomRatio));
        int sizeY = (int) (sensorSize.height() / (2.0 * zoomRatio));
        previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(centerX - sizeX, centerY - sizeY, centerX + sizeX, centerY + sizeY));
        currentZoomValue = value;

        // Without a session the send is skipped, but the crop stays in the builder and
        // onConfigured reapplies currentZoomValue.
        setRepeatingRequest();
        return true;
    }

    @Override
    public void setFocus(Context context, float x, float y, int width, int height) {
        setFocusAndMeteringArea(getAreas(context, x, y, width, height));
    }

    @Override
    public int getSensorOrientation() {
        // Must be called after onOpened has set sensorOrientation, because unboxing a null Integer
        // throws NullPointerException.
        return sensorOrientation;
    }

    /**
     * Rectangle in the normalized -1000..1000 space with a metering weight. It is converted to
     * sensor coordinates by convertRectToCamera2.
     */
    public static class Area {
        public final Rect rect;
        public final int weight;

        public Area(Rect rect, int weight) {
            this.rect = rect;
            this.weight = weight;
        }
    }

    /**
     * Maps a touch point in preview pixels into normalized space, builds a 100x100 box around it,
     * and shifts the box inward at the edges while keeping its size. For example, a point mapped
     * to (-980, 300) gives a left edge of -1030, which becomes left -1000 and right -900, with top
     * 250 and bottom 350.
     */
    private ArrayList<Area> getAreas(Context context, float x, float y, int width, int height) {
        float[] points = new float[2];
        points[0] = x;
        points[1] = y;
        // Rebuilt on every tap because the display rotation and the preview size can change
        // between taps.
        calculatePreviewToCameraMatrix(context, width, height);
        previewToCameraMatrix.mapPoints(points);

        int cameraX = (int) points[0];
        int cameraY = (int) points[1];


        Rect rect = new Rect();
        // Half the side of the box in normalized units, so the box covers 100 of the 2000 units on
        // each axis.
        final int areaSize = 50;
        rect.left = cameraX - areaSize;
        rect.right = cameraX + areaSize;
        rect.top = cameraY - areaSize;
        rect.bottom = cameraY + areaSize;


        final Rect relativeCameraCropRect = new Rect(
                -1000,
                -1000,
                1000,
                1000
        );


        // Only one side can overflow, because the box is 100 units wide and the range is 2000.
        if (rect.left < relativeCameraCropRect.left) {
            rect.left = relativeCameraCropRect.left;
            rect.right = relativeCameraCropRect.left + areaSize * 2;
        } else if (rect.right > relativeCameraCropRect.right) {
            rect.right = relativeCameraCropRect.right;
            rect.left = relativeCameraCropRect.right - areaSize * 2;
        }
        if (rect.top < relativeCameraCropRect.top) {
            rect.top = relativeCameraCropRect.top;
            rect.bottom = relativeCameraCropRect.top + areaSize * 2;
        } else if (rect.bottom > relativeCameraCropRect.bottom) {
            rect.bottom = relativeCameraCropRect.bottom;
            rect.top = relativeCameraCropRect.bottom - areaSize * 2;
        }

        ArrayList<Area> focusList = new ArrayList<>();
        // Single area with weight 1000, which is used for both AF and AE.
        Area focusArea = new Area(rect, 1000);
        focusList.add(focusArea);
        return focusList;
    }

    private void calculatePreviewToCameraMatrix(Context context, int previewWidth, int previewHeight) {
        try {
            calculateCameraToPreviewMatrix(context, previewWidth, previewHeight);
            cameraToPreviewMatrix.invert(previewToCameraMatrix);
        } catch (Throwable e) {
            ExKt.sendThrowable(e, 0);
        }
    }

    /**
     * Mirrors the y axis for a front camera, rotates by the sensor angle minus the display angle,
     * scales the 2000-unit range to the preview, and moves the origin to the center. For example,
     * a back camera with sensor 90, display 0 and a 1080x1920 preview maps the point (1000,0)
     * through (0,1000) to (0,960), and then to (540,1920).
     */
    private void calculateCameraToPreviewMatrix(Context context, int previewWidth, int previewHeight) {
        try {
            cameraToPreviewMatrix.reset();
            boolean isMirrored = isFrontFacing();
            cameraToPreviewMatrix.setScale(1, isMirrored ? -1 : 1);
            int displayOrientation = getDisplayRotationDegrees(context);
            // Adding 360 keeps the result non-negative. For example, sensor 90 and display 270
            // give (90-270+360)%360 = 180.
            int degree = (getSensorOrientation() - displayOrientation + 360) % 360;
            cameraToPreviewMatrix.postRotate(degree);
            cameraToPreviewMatrix.postScale((float) previewWidth / 2000f, (float) previewHeight / 2000f);
            cameraToPreviewMatrix.postTranslate(previewWidth / 2f, previewHeight / 2f);
        } catch (Throwable e) {
            ExKt.sendThrowable(e, 0);
        }
    }

    @Override
    public void getPreviewSize(int width, int height, CameraSizeCallback callback) {
        // Re-posts itself through Blaster.runInUI until onOpened has set camera, and stops if the
        // open failed, so callback is never called before that.
        if (camera == null) {
            if (openFailed) {
                return;
            }
            Blaster.runInUI(() -> getPreviewSize(width, height, callback), 16);
            return;
        }
        // Falls back to the requested size when no preview sizes survived the filter.
        Blaster.runInBackground(() -> {
            if (previewSizes != null && previewSizes.size() != 0) {
                Size mSize = chooseOptimalSize(previewSizes, new Size(width, height));
                callback.onSize(mSize.getWidth(), mSize.getHeight());
            } else {
                callback.onSize(width, height);
            }
        });
    }

    /**
     * The texture and size are stored first because createCaptureSession reads them. When a
     * session already exists, only the zoom is reapplied, and the new values are used the next
     * time a session is created, such as after pause.
     */
    @Override
    public void startPreview(SurfaceTexture mSurfaceTexture, int width, int height) {
        this.previewSurfaceTexture = mSurfaceTexture;
        this.previewSize = new Size(width, height);
        synchronized (backgroundCameraLock) {
            if (captureSession != null) {
                setZoom(currentZoomValue);
                return;
            }
        }
        // Does nothing if onOpened has not yet built the builder or opened the device.
        createCaptureSession();
    }

    /**
     * Closes only the session, keeping the device and the surface, so a later startPreview builds
     * a fresh session. The outer null check avoids taking the lock when nothing is open.
     */
    public void pause() {
        if (captureSession != null) {
            synchronized (backgroundCameraLock) {
                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
            }
        }
    }

    @Override
    public void release() {
        // Order is session and its surface, then device, then handler thread. Joining after
        // quitSafely lets callbacks already due finish. thread and handler stay set if join throws.
        synchronized (backgroundCameraLock) {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
        // Cleared before the device closes, so setZoom and setFocus return early from then on.
        previewBuilder = null;
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (thread != null) {
            thread.quitSafely();
            try {
                thread.join();
                thread = null;
                handler = null;
            } catch (Throwable e) {
                ExKt.sendThrowable(e, 0);
            }
        }
    }

    /**
     * Builds a snapshot from the builder's current settings. Both callers check previewBuilder for
     * null first.
     */
    private void setRepeatingRequest() {
        setRepeatingRequest(previewBuilder.build());
    }

    /**
     * Skipped without a device or session. Results go unobserved, and the request runs on the
     * handler thread.
     */
    private void setRepeatingRequest(CaptureRequest request) {
        synchronized (backgroundCameraLock) {
            if (camera == null || captureSession == null) {
                return;
            }
            try {
                captureSession.setRepeatingRequest(request, null, handler);
            } catch (Throwable e) {
                ExKt.sendThrowable(e, 0);
            }
        }
    }

    /**
     * Works on a local copy of camera, so a concurrent release that clears the field cannot change
     * the device used.
     */
    private void createPreviewRequest() {
        CameraDevice mCamera = camera;
        if (mCamera == null) {
            return;
        }
        try {
            // Targets are not added here; onConfigured adds them once a session exists.
            previewBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW);
            previewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        } catch (Throwable e) {
            ExKt.sendThrowable(e, 0);
        }
    }

    /**
     * Builds the zoom table with 70 steps per doubling, as geometric steps from 100 to max times
     * 100, giving steps+1 entries. For example, a max of 2 gives 70 steps and 71 entries ending at
     * 200. A max of 1 gives 0 steps, and since pow(1, Infinity) is 1, the list is [100, 100].
     */
    private void checkCameraFeatures() {
        Float maxZoom;
        if (characteristics == null) {
            return;
        }

        maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        if (maxZoom == null || maxZoom <= 0.0f) {
            maxZoom = null;
        }
        if (maxZoom != null) {
            double scale = 1.0f;
            int steps = (int) (Math.log(maxZoom + 1.0e-11) * 70.0 / Math.log(2));
            double step = Math.pow(maxZoom, 1.0 / (double) steps);
            this.zoomRatios = new ArrayList<>();
            this.zoomRatios.add(100);
            for (int a = 0; a < steps - 1; a++) {
                scale *= step;
                this.zoomRatios.add((int) (scale * 100));
            }
            this.zoomRatios.add((int) (maxZoom * 100.0f));
        } else {
            this.zoomRatios = null;
        }

        StreamConfigurationMap sizes = null;
        try {
            sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Throwable e) {
            ExKt.sendThrowable(e, 0);
        }
        if (sizes == null) {
            return;
        }
        Size[] sizesArray = sizes.getOutputSizes(SurfaceTexture.class);
        previewSizes = new ArrayList<>();
        for (Size size : sizesArray) {
            // Drops 1280-wide sizes unless they are 1280x720, and drops any size with a side of
            // 2160 or more.
            if (size.getWidth() == 1280 && size.getHeight() != 720 || size.getHeight() >= 2160 || size.getWidth() >= 2160) {
                continue;
            }
            previewSizes.add(size);
        }
        // Sorted ascending by width, with ties broken by height. chooseOptimalSize depends on this
        // order to pick the first fit and to fall back to the widest size.
        Collections.sort(previewSizes, (o1, o2) -> {
            if (o1.getWidth() < o2.getWidth()) {
                return -1;
            } else if (o1.getWidth() > o2.getWidth()) {
                return 1;
            } else if (o1.getHeight() < o2.getHeight()) {
                return -1;
            } else if (o1.getHeight() > o2.getHeight()) {
                return 1;
            }
            return 0;
        });
    }

    /**
     * Returns without a session if startPreview has not stored a size or the device is not open.
     */
    private void createCaptureSession() {
        if (previewBuilder == null || previewSize == null) {
            return;
        }
        CameraDevice mCamera = camera;
        if (mCamera == null) {
            return;
        }
        // The old session is closed before its surface is released below.
        synchronized (backgroundCameraLock) {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
        }
        // Sizes the texture's buffers so the camera delivers frames at the chosen preview size.
        previewSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        synchronized (backgroundCameraLock) {
            if (surface != null) {
                // The old surface is removed from the builder, so later requests do not target a
                // released surface.
                previewBuilder.removeTarget(surface);
                surface.release();
            }
            surface = new Surface(previewSurfaceTexture);
        }

        CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback() {

            @Override
            public void onConfigured(CameraCaptureSession session) {
                // When the device was released while configuring, the session is not stored, but
                // waiters are still woken.
                if (camera == null) {
                    synchronized (backgroundCameraLock) {
                        backgroundCameraLock.notifyAll();
                    }
                    return;
                }
                synchronized (backgroundCameraLock) {
                    // Stored under the lock so that pause and release see it.
                    captureSession = session;
                    Surface previewSurface = getPreviewSurface();
                    if (previewSurface != null) {
                        previewBuilder.addTarget(previewSurface);
                    }
                    if (videoRecorderSurface != null) {
                        previewBuilder.addTarget(videoRecorderSurface);
                    }
                    // Besides setting the crop, setZoom sends the repeating request that starts
                    // the preview frames.
                    setZoom(currentZoomValue);
                }
                synchronized (backgroundCameraLock) {
                    backgroundCameraLock.notifyAll();
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                synchronized (backgroundCameraLock) {
                    backgroundCameraLock.notifyAll();
                }
            }

            @Override
            public void onActive(CameraCaptureSession session) {
                super.onActive(session);
            }
        };

        List<Surface> outputs;
        synchronized (backgroundCameraLock) {
            // The session's only output is the current preview surface, read under the lock.
            outputs = Collections.singletonList(getPreviewSurface());
        }

        try {
            // The session callbacks run on the handler thread.
            mCamera.createCaptureSession(outputs, callback, handler);
        } catch (Throwable e) {
            ExKt.sendThrowable(e, 0);
        }
    }

    /**
     * Applies the same areas as AF regions and as AE regions, each only when the camera supports
     * at least one region of that kind. The request is re-sent only if something was set.
     */
    private void setFocusAndMeteringArea(List<Area> areas) {
        if (characteristics == null) {
            return;
        }

        if (previewBuilder == null) {
            return;
        }

        boolean hasChanges = false;

        // The areas are converted against the current crop, so focus follows the zoom.
        final Rect cameraRect = getViewableRect();

        Integer maxFocusCount = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        Integer maxMeteringCount = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);

        if (maxFocusCount != null && maxFocusCount > 0) {
            MeteringRectangle[] rectangles = new MeteringRectangle[areas.size()];
            int p = 0;
            for (Area area : areas) {
                rectangles[p] = convertAreaToMeteringRectangle(cameraRect, area);
                p++;
            }
            previewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
            hasChanges = true;
        }

        if (maxMeteringCount != null && maxMeteringCount > 0) {
            MeteringRectangle[] rectangles = new MeteringRectangle[areas.size()];
            int p = 0;
            for (Area area : areas) {
                rectangles[p] = convertAreaToMeteringRectangle(cameraRect, area);
                p++;
            }
            previewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, rectangles);
            hasChanges = true;
        }

        if (hasChanges) {
            setRepeatingRequest();
        }
    }

    /**
     * Returns the current crop region, or the active sensor array moved to the origin when no crop is set.
     */
    private Rect getViewableRect() {
        if (characteristics == null) {
            return new Rect();
        }
        if (previewBuilder != null) {
            Rect cropSensor = previewBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (cropSensor != null) {
                return cropSensor;
            }
        }
        Rect cropSensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (cropSensor == null) {
            return new Rect();
        }

        // Moves the array to the origin. For example, (8,8,4008,3008) becomes (0,0,4000,3000).
        cropSensor.right = cropSensor.right - cropSensor.left;
        cropSensor.left = 0;
        cropSensor.bottom = cropSensor.bottom - cropSensor.top;
        cropSensor.top = 0;

        return cropSensor;
    }

    private MeteringRectangle convertAreaToMeteringRectangle(Rect cameraRect, Area area) {
        Rect cropSensor = convertRectToCamera2(cameraRect, area.rect);
        return new MeteringRectangle(cropSensor, area.weight);
    }

    /**
     * Turns normalized coordinates into fractions from 0 to 1, scales them into cameraRect, and
     * clamps the result inside it. For example, with a left of 1000 and a width of 2000, r.left
     * -50 gives 0.475, and 1000 + 0.475*1999 truncates to 1949.
     */
    private Rect convertRectToCamera2(Rect cameraRect, Rect r) {
        double left = (r.left + 1000d) / 2000d;
        double top = (r.top + 1000d) / 2000d;
        double right = (r.right + 1000d) / 2000d;
        double bottom = (r.bottom + 1000d) / 2000d;

        int rLeft = (int) (cameraRect.left + left * (cameraRect.width() - 1));
        int rRight = (int) (cameraRect.left + right * (cameraRect.width() - 1));
        int rTop = (int) (cameraRect.top + top * (cameraRect.height() - 1));
        int rBottom = (int) (cameraRect.top + bottom * (cameraRect.height() - 1));

        rLeft = Math.max(rLeft, cameraRect.left);
        rRight = Math.max(rRight, cameraRect.left);
        rTop = Math.max(rTop, cameraRect.top);
        rBottom = Math.max(rBottom, cameraRect.top);

        rLeft = Math.min(rLeft, cameraRect.right);
        rRight = Math.min(rRight, cameraRect.right);
        rTop = Math.min(rTop, cameraRect.bottom);
        rBottom = Math.min(rBottom, cameraRect.bottom);

        return new Rect(rLeft, rTop, rRight, rBottom);
    }

    /**
     * Both callers hold backgroundCameraLock when they read the surface.
     */
    private Surface getPreviewSurface() {
        return surface;
    }

    /**
     * choices must be non-empty and sorted as in checkCameraFeatures. The caller checks that the
     * list is non-empty.
     */
    private static Size chooseOptimalSize(List<Size> choices, Size ratio) {
        // Pick the first landscape size that is no smaller than the requested one
        for (int i = 0; i < choices.size(); i++) {
            Size size = choices.get(i);
            if (size.getHeight() > size.getWidth()) {
                //保证横屏
            } else if (size.getWidth() == size.getHeight()) {
                //保证长宽不相等
            } else if (size.getWidth() >= ratio.getWidth() &&
                    size.getHeight() >= ratio.getHeight()) {
                return size;
            }

        }
        // When nothing fits, returns the last entry, which is the widest, with the tallest among
        // equal widths.
        return choices.get(choices.size() - 1);
    }
}
