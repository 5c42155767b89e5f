/*
 * Runs the camera preview through the camera2 API, keeping all device, session and focus state in
 * static fields shared by every instance. Class loading lists the cameras and starts one handler
 * thread for every callback. startPreview opens the selected camera; onOpened leads to
 * runCaptureSessionInternal, whose onConfigured starts a repeating request built by
 * makeCaptureRequest. setFocus later edits that same builder to run an autofocus trigger and then
 * restarts the preview. pause tears down the session, the device and the surface in that order,
 * and swapCamera flips the front/back flag and reopens the camera on the last display.
 */
package cool.camera.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import cool.camera.Blaster;
import cool.camera.FocusView;

import java.util.ArrayList;
import java.util.Collections;

public class CameraProxyNew extends CameraProxy {
    
    private static void done(String info) {
        Log.d("CameraNewAPI", info);
    }
    
    private static void error(String info, Throwable e) {
        Log.e("CameraNewAPI", info, e);
    }
    
    /**
     * These fields are static, so a pause, swap or focus call on one instance changes the state
     * seen by every other instance.
     */
    private static CameraManager manager;
    private static Handler handler;
    /**
     * Re-read from the current camera on each setFocus call, so after a swap the touch point maps
     * onto the right sensor.
     */
    private static Rect sensorArraySize;
    
    private static CameraInfo faceCamera = null;
    private static CameraInfo backCamera = null;
    /**
     * Starts true, so the front camera is chosen first whenever one exists.
     */
    private static boolean isFaceCamera = true;
    
    /**
     * Set while a focus trigger is pending; setFocus refuses new touches until a capture callback
     * or pause clears it.
     */
    private static boolean focusEngaged = false;
    
    /**
     * Started once in the static block, it delivers the open, session and capture callbacks;
     * nothing here quits it.
     */
    private static HandlerThread handlerThread = new HandlerThread("BlasterCamera2");
    
    static {
        // Blaster.context is read outside the try, so it must be set before this class is first
        // used, or class initialisation fails.
        manager = (CameraManager) Blaster.context.getSystemService(Context.CAMERA_SERVICE);
    
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        
        try {
            for (String id : manager.getCameraIdList()) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                final StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                
                if (map != null) {
                    ArrayList<Size> sizes = new ArrayList<>();
                    android.util.Size[] size_list = map.getOutputSizes(SurfaceTexture.class);
    
                    for (android.util.Size size : size_list) {
                        // Any 1280-wide size other than 1280x720 is left out, so 1280x960 is
                        // dropped while 1280x720 and 1920x1080 are kept.
                        if (size.getWidth() == 1280 && size.getHeight() != 720) continue;
                        sizes.add(size);
                    }
    
                    ArrayList<Size> fps = new ArrayList<>();
                    
                    final Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    
                    Range<Integer>[] fps_list = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    if (fps_list != null) {
                        for (Range<Integer> range : fps_list) {
                            // Packed as (upper, lower), the form CameraInfo.getFps returns.
                            fps.add(new Size(range.getUpper(), range.getLower()));
                        }
                    }
                    
                    boolean isFront = facing != null && facing.intValue() == CameraCharacteristics.LENS_FACING_FRONT;
                    
                    // Each camera overwrites the earlier one of the same kind, so the last front
                    // camera and the last non-front camera win; cameras with an unknown or
                    // external facing count as back.
                    if (isFront) {
                        faceCamera = new CameraInfo(id, true, sizes, fps);
                    } else {
                        backCamera = new CameraInfo(id, false, sizes, fps);
                    }
                }
            }
        } catch (Throwable e) {
            // A failure here leaves one or both cameras null, and getSize then reports 1280x720.
            error("init", e);
        }
    }
    
    private static CameraDevice cameraDevice;
    private static CameraCaptureSession previewSession;
    /**
     * Created by makeCaptureRequest and changed in place by setFocus, so focus settings carry into
     * every later build until a new session replaces it.
     */
    private static CaptureRequest.Builder lastSessionBuilder;
    private static Surface previewSurface;

    /**
     * Remembered by startPreview so swapCamera can reopen on the same surface.
     */
    private static Display lastDisplay = null;
    
    /**
     * x and y are the touch point in view coordinates and w and h are the view size. The call is
     * skipped when no session is running or a previous focus is still pending.
     */
    public void setFocus(float x, float y, int w, int h) {
        if (previewSession == null || focusEngaged) {
            error("setFocus#3", new Throwable("stop. previewSession = " + previewSession + " or focusEngaged is " + focusEngaged));
            return;
        }
        
        try {
            final CameraInfo camera = getCamera();
            if (camera != null) {
                final CameraCharacteristics characteristics = manager.getCameraCharacteristics(camera.cameraId);
                sensorArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            }
            if (sensorArraySize == null) {
                error("setFocus#3", new Throwable("stop. sensorArraySize is null"));
                return;
            }
            
            // Both captures below use this callback. Either one, completed or failed, clears
            // focusEngaged, but only the one tagged focus restarts the preview.
            final CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
    
                    focusEngaged = false;
                    resumePreview(request, "setFocus#3");
                }
                
                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure f) {
                    super.onCaptureFailed(session, request, f);
    
                    error("setFocus#2", new Throwable(String.valueOf(f)));
                    focusEngaged = false;
                    resumePreview(request, "setFocus#2");
                }

                // Only the tagged focus capture, done or failed, restarts the repeating preview.
                private void resumePreview(CaptureRequest request, String step) {
                    if (request.getTag() == "focus") {
                        //the focus trigger is complete - resume repeating (preview surface will get frames), clear AF trigger
                        lastSessionBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        try {
                            previewSession.setRepeatingRequest(lastSessionBuilder.build(), null, null);
                        } catch (Throwable e) {
                            error(step, e);
                        }
                    }
                }
            };
            
            // the sensor is rotated relative to the view, so view x maps to sensor y
            final int x0 = (int) (x / (float) w * (float) sensorArraySize.height());
            // For a 1080x1920 view touched at (540, 960) on a 4000x3000 active array, x0 =
            // 0.5*3000 = 1500 and y0 = 0.5*4000 = 2000, so the square starts at (2000 -
            // FOCUS_SIZE, 1500 - FOCUS_SIZE).
            final int y0 = (int) (y / (float) h * (float) sensorArraySize.width());
            final int areaSize = FocusView.FOCUS_SIZE;
            // Only the low edge is clamped at zero; the square is always FOCUS_SIZE*2 on each
            // side.
            final int left = Math.max(y0 - areaSize, 0);
            final int top = Math.max(x0 - areaSize, 0);
            
            final MeteringRectangle focusAreaTouch = new MeteringRectangle(left, top, areaSize * 2, areaSize * 2, MeteringRectangle.METERING_WEIGHT_MAX - 1);
    
            // The repeating preview stays stopped until the callback sees the tagged capture
            // finish.
            previewSession.stopRepeating();
    
            //cancel any existing AF trigger (repeated touches, etc.)
            lastSessionBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            lastSessionBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            // The null tag keeps this cancel capture from restarting the preview in the callback.
            lastSessionBuilder.setTag(null);
            previewSession.capture(lastSessionBuilder.build(), callback, handler);
    
            //Now set the focus region
            lastSessionBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{focusAreaTouch});
            lastSessionBuilder.setTag("focus");
            // The builder keeps AUTO mode and this region after the capture, so the repeating
            // request resumed in the callback carries them too; only the trigger is cleared there.
            previewSession.capture(lastSessionBuilder.build(), callback, handler);
    
            // Set only after both captures are queued; if either call throws, the catch logs the
            // error and the flag stays false.
            focusEngaged = true;
    
            done("setFocus");
        } catch (Throwable e) {
            error("setFocus", e);
        }
    }
    
    @Override
    @SuppressLint("MissingPermission")
    public void startPreview(SurfaceTexture surfaceTexture, int width, int height) {
        lastDisplay = new Display(surfaceTexture, width, height);
    
        // getCamera can return null when no camera was found; the dereference sits inside the try,
        // so that case is logged as openCamera.
        final CameraInfo cameraInfo = getCamera();
        
        try {
            manager.openCamera(cameraInfo.cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    runCaptureSessionInternal(surfaceTexture, width, height, cameraInfo);
                }
                
                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    // Cleared only when it is still the current device, so a late disconnect of an
                    // older device leaves a newer one in place.
                    if (cameraDevice == camera) {
                        cameraDevice = null;
                    }
                }
                
                @Override
                public void onError(CameraDevice camera, int error) {
                    error("openCameraError", new Throwable("error camera: " + error));
                    onDisconnected(camera);
                }
            }, handler);
        } catch (Throwable e) {
            error("openCamera", e);
        }
    }
    
    /**
     * Called from onOpened on the handler thread; it builds a single-surface session and starts
     * the preview once the session is configured.
     */
    private void runCaptureSessionInternal(SurfaceTexture surfaceTexture, int width, int height, CameraInfo cameraInfo) {
        done("runCaptureSessionInternal");
        
        // pause may have cleared the device between the open and this call, and then no session is
        // made.
        if (cameraDevice == null) {
            return;
        }
        
        try {
            final Surface surface = new Surface(surfaceTexture);
            // Kept so pause can release it.
            previewSurface = surface;
            
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    try {
                        previewSession = session;
                        // Frames flow without a capture callback; the session is stored first so
                        // setFocus and pause can reach it.
                        previewSession.setRepeatingRequest(makeCaptureRequest(surface, width, height, cameraInfo), null, handler);
                        done("startSession");
                    } catch (Throwable e) {
                        error("startSession", e);
                    }
                }
            
                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    error("createSessionFailed", null);
                }
            }, handler);
            
            done("createSession");
        } catch (Throwable e) {
            error("createSession", e);
        }
    }
    
    private CaptureRequest makeCaptureRequest(Surface surface, int width, int height, CameraInfo cameraInfo) throws CameraAccessException {
        Log.d("CameraNewAPI", "surface: " + width + "x" + height);
        
        // A new builder replaces the one setFocus edited, so earlier focus regions and modes do
        // not carry into a new session.
        lastSessionBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        lastSessionBuilder.addTarget(surface);
        
        cameraInfo.getFps();
        
        return lastSessionBuilder.build();
    }
    
    // region size
    
    @Override
    public void getSize(int width, int height, OnSizeResult result) {
        done("getSize");
        
        Blaster.runInBackground(() -> {
            // isFaceCamera is passed as allow16x9, so the front camera always gets 16:9 and the
            // back camera gets 4:3 only when the surface is close to 4:3. When the front is
            // selected but missing, the back camera is used with the front's 16:9 rule.
            final Pair<Size, Size> sizePair = prepareSize(width, height, isFaceCamera);
            final Size optimal;
            
            if (isFaceCamera && faceCamera != null) {
                optimal = faceCamera.getSize(sizePair.first, sizePair.second);
            } else if (backCamera != null) {
                optimal = backCamera.getSize(sizePair.first, sizePair.second);
            } else {
                optimal = null;
            }
            
            if (optimal == null) {
                // Used when no camera was found or chooseOptimalSize gives null.
                result.onSize(new Size(1280, 720));
            } else {
                result.onSize(optimal);
            }
        });
    }
    
    // endregion
    
    @Override
    public void swapCamera() {
        // Nothing happens until startPreview has run once.
        if (lastDisplay == null) {
            return;
        }
        
        pause();
        
        // getCamera falls back to the back camera when no front camera exists, so a swap may
        // reopen the same camera.
        isFaceCamera = !isFaceCamera;
        startPreview(lastDisplay.surfaceTexture, lastDisplay.surfaceWidth, lastDisplay.surfaceHeight);
    }
    
    // region close
    
    @Override
    public void release() {
        // Only the preview objects are torn down; the static camera list and handler thread stay
        // in place.
        pause();
    }
    
    @Override
    public void pause() {
        // Cleared here because the pending callback will not arrive once the session stops, and a
        // stuck flag would block every later setFocus.
        focusEngaged = false;
        if (previewSession != null) {
            // Errors during teardown are ignored so the remaining steps still run and every field
            // ends up null.
            try {
                previewSession.stopRepeating();
            } catch (Throwable ignore) {}
            previewSession = null;
        }
        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (Throwable ignore) {}
            cameraDevice = null;
        }
        // The surface is released after the device and session using it have been closed.
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }
    
    // endregion
    
    @Override
    public CameraInfo getCamera() {
        // Returns null only when no back camera exists and the front camera is missing or not
        // selected.
        return isFaceCamera && faceCamera != null ? faceCamera : backCamera;
    }
    
}
