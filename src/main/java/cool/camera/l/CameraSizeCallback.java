/*
 * Receives the preview width and height chosen by getPreviewSize.
 */
package cool.camera.l;

public interface CameraSizeCallback {

    void onSize(int previewWidth, int previewHeight);
}
