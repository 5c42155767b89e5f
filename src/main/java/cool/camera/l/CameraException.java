/*
 * Checked Throwable for camera setup failures, built from either a message or a wrapped cause.
 */
package cool.camera.l;

public class CameraException extends Throwable {
    public CameraException(String err) {
        super(err);
    }

    public CameraException(Throwable e) {
        super(e);
    }
}
