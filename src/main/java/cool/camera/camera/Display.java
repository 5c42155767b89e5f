/*
 * Holds the surface texture and size a preview was last started on, so the camera can be reopened
 * on it.
 */
package cool.camera.camera;

import android.graphics.SurfaceTexture;

public class Display {

    public final SurfaceTexture surfaceTexture;
    public final int surfaceWidth;
    public final int surfaceHeight;

    public Display(SurfaceTexture surfaceTexture, int width, int height) {
        this.surfaceTexture = surfaceTexture;
        this.surfaceWidth = width;
        this.surfaceHeight = height;
    }

}
