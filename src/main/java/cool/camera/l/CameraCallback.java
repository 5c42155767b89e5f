/*
 * Single-method listener for reporting a camera failure as a Throwable.
 */
package cool.camera.l;

public interface CameraCallback {

    void onCameraError(Throwable e);
}
