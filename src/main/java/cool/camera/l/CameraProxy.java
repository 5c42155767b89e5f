/*
 * Base class for the camera back ends. newInstance picks Camera2 or Camera1 from a runtime toggle,
 * and the shared helpers turn the current display rotation into degrees for the preview and focus
 * math. Callers work only through the abstract methods, from getPreviewSize and startPreview
 * through to release.
 */
package cool.camera.l;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import cool.ToggleControl;
import cool.blaster.util.ExKt;

public abstract class CameraProxy {

    /**
     * Propagates any constructor failure, such as a CameraException from Camera2.
     */
    public static CameraProxy newInstance(Context context, boolean isFrontCamera) throws Throwable {
        if (ToggleControl.INSTANCE.isUseCamera2()) {
            return new Camera2(context, isFrontCamera);
        }
        return new Camera1(context, isFrontCamera);
    }

    /**
     * Converts the Surface rotation constant into degrees. For example, ROTATION_90 gives 90, and
     * any unrecognized value gives 0.
     */
    public int getDisplayRotationDegrees(Context context) {
        switch (getDisplayRotation(context)) {
            case Surface.ROTATION_0:
            default:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
    }

    public abstract int getCameraId();

    public abstract boolean isFrontFacing();

    public abstract void startPreview(SurfaceTexture mSurfaceTexture, int width, int height);

    /**
     * Implementations may report through callback later rather than before returning.
     */
    public abstract void getPreviewSize(int width, int height, CameraSizeCallback callback);

    public abstract boolean setZoom(float zoom);

    public abstract void setFocus(Context context, float x, float y, int width, int height);

    public abstract int getSensorOrientation();

    public abstract void release();

    /**
     * Reads the rotation from the default display of the activity that ExKt.activity obtains from
     * context.
     */
    public int getDisplayRotation(Context context) {
        return ExKt.activity(context).getWindowManager().getDefaultDisplay().getRotation();
    }
}
