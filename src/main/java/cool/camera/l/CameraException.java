package cool.camera.l;

/**
 * Checked exception thrown when opening a camera fails.
 */
public class CameraException extends Throwable {
    public CameraException(String err) {
    }

    public CameraException(Throwable e) {
    }
}
