/*
 * Defines the camera operations the preview code calls and shares one sizing helper. prepareSize
 * turns a surface into a target width and height plus an aspect ratio, and subclasses feed that
 * pair into their camera's size choice.
 */
package cool.camera.camera;

import android.graphics.SurfaceTexture;
import android.util.Pair;
import android.util.Size;

public abstract class CameraProxy {
    
    public interface OnSizeResult {
        public void onSize(Size size);
    }
    
    /**
     * The short side becomes the width and the height follows the chosen ratio. For 1440x1080 with
     * allow16x9 false, the ratio is 1.333, so 4:3 is chosen, giving 1080x810 (3*1080/4). With 16:9
     * the height is 9*1080/16 = 607 after integer truncation.
     */
    public Pair<Size, Size> prepareSize(int width, int height, boolean allow16x9) {
        final float ratio = (float) Math.max(width, height) / (float) Math.min(width, height);
        final Size single;
        
        if (allow16x9) {
            single = new Size(16, 9);
        } else if (Math.abs(ratio - 4.0F / 3.0F) < 0.1F) {
            single = new Size(4, 3);
        } else {
            single = new Size(16, 9);
        }
        
        final int singleW = Math.min(width, height);
        final int singleH = single.getHeight() * singleW / single.getWidth();
        
        return new Pair<>(new Size(singleW, singleH), single);
    }
    
    public abstract void getSize(int width, int height, OnSizeResult result);
    public abstract CameraInfo getCamera();
    
    public abstract void release();
    public abstract void pause();
    public abstract void swapCamera();
    
    public abstract void startPreview(SurfaceTexture surfaceTexture, int width, int height);
    
    
    
}
