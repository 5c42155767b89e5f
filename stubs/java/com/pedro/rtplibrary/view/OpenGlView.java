// Stand-in for pedroSG94 rtplibrary's OpenGlView (not served): a plain SurfaceView, with no GL renderer and no camera frames.
package com.pedro.rtplibrary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

public class OpenGlView extends SurfaceView {

    protected Thread thread = null;
    private BaseFilterRender filter;
    private boolean flipHorizontal;
    private boolean flipVertical;

    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
    }

    /** Nothing is rendered here, so the flip is only kept. */
    public void setCameraFlip(boolean isFlipHorizontal, boolean isFlipVertical) {
        this.flipHorizontal = isFlipHorizontal;
        this.flipVertical = isFlipVertical;
    }

    public void setFilter(BaseFilterRender filter) {
        this.filter = filter;
    }

    /** No frames are rendered here, so the photo is a blank bitmap of the view's size. */
    public void takePhoto(TakePhotoCallback callback) {
        callback.onTakePhoto(Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888));
    }
}
