/*
 * Hosts video output in a TextureView placed inside an AspectRatioFrameLayout taken from an
 * inflated layout, and keeps the frame's aspect ratio and the texture's rotation in step with the
 * video. setVideoSize and setRotation store their values and both go through fixSize, which sets
 * the frame ratio first and then the rotation matrix. onMeasure applies the rotation again, and
 * detaching clears all state and the transform.
 */
package cool.blaster.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView;

import cool.blaster.R;

public class MyPlayerView extends FrameLayout {

    public MyPlayerView(@NonNull Context context) {
        this(context, null);
    }

    public MyPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Stays null until setVideoSize gets two non-null values; while null, fixSize only resets the
     * transform and reapplies rotation, leaving the frame's ratio untouched.
     */
    private Size videoSize = null;
    /**
     * Held in degrees; only an absolute value of 90 or 270 swaps width and height in fixSize.
     */
    private int textureViewRotation = 0;

    private final AspectRatioFrameLayout contentFrame;
    private final TextureView textureView;

    public MyPlayerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated straight into this view and must contain exo_content_frame,
        // because the next lookup is used without a null check.
        LayoutInflater.from(context).inflate(R.layout.exoplayer_player, this);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        contentFrame = findViewById(R.id.exo_content_frame);
        setResizeModeRaw(contentFrame, /* RESIZE_MODE_ZOOM */ 4);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textureView = new TextureView(context);
        textureView.setLayoutParams(params);
        // Index 0 puts the texture before the frame's other children, so it is drawn beneath them.
        contentFrame.addView(textureView, 0);

        setBackgroundColor(Color.TRANSPARENT);
    }

    public Size getSize() {
        return videoSize;
    }

    private void fixSize() {
        if (videoSize == null) {
            setTransform(null, "clear");
            applyTextureViewRotation();
            return;
        }
        Size shownSize = videoSize;
        // A quarter turn shows the video on its side, so its sides swap: 1920x1080 at rotation 90
        // is laid out as 1080x1920, a ratio of 0.5625.
        if (Math.abs(textureViewRotation) == 90 || Math.abs(textureViewRotation) == 270) {
            shownSize = new Size(videoSize.getHeight(), videoSize.getWidth());
        }
        // A zero side would divide by zero, so the ratio falls back to 1, a square frame.
        final float videoSizeRatio = (shownSize.getWidth() == 0 || shownSize.getHeight() == 0) ? 1 : (1f * shownSize.getWidth() / shownSize.getHeight());
        onContentAspectRatioChanged(videoSizeRatio, contentFrame, textureView);
        applyTextureViewRotation();
    }

    public void setRotation(Integer rotation) {
        textureViewRotation = rotation;
        fixSize();
    }

    public void setVideoSize(Integer width, Integer height) {
        if (width == null || height == null) {
            return;
        }
        videoSize = new Size(width, height);
        fixSize();
    }

    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * A SphericalGLSurfaceView gets a ratio of 0; every other content view gets the computed
     * ratio. A null frame is ignored.
     */
    public void onContentAspectRatioChanged(float videoSizeRatio, @Nullable AspectRatioFrameLayout aspectRatioFrame, View contentView) {
        if (aspectRatioFrame == null) {
            return;
        }
        aspectRatioFrame.setAspectRatio(contentView instanceof SphericalGLSurfaceView ? 0 : videoSizeRatio);
    }

    public void clear() {
        videoSize = null;
        textureViewRotation = 0;
        setTransform(null, "clear");
    }

    private static void setResizeModeRaw(AspectRatioFrameLayout aspectRatioFrame, int resizeMode) {
        aspectRatioFrame.setResizeMode(resizeMode);
    }

    private void setTransform(Matrix matrix, String reason) {
        textureView.setTransform(matrix);
    }

    /**
     * The matrix is built from the texture's current size, so until layout has happened (size 0)
     * no rotation is applied.
     */
    private void applyTextureViewRotation() {
        final float width = textureView.getWidth(), height = textureView.getHeight();
        if (width == 0 || height == 0 || textureViewRotation == 0) {
            setTransform(null, "applyTextureViewRotation(textureViewRotation=" + textureViewRotation + ")");
        } else {
            Matrix matrix = new Matrix();
            // Rotating about the centre leaves the content's bounding box transposed. For a
            // 400x300 view at 90 degrees, the mapped rect is 300x400, so the scale factors are
            // 400/300 and 300/400, which stretch it back to fill 400x300.
            matrix.postRotate(textureViewRotation, width / 2, height / 2);
            RectF displayRect = new RectF(0, 0, width, height);
            RectF orientedRect = new RectF();
            matrix.mapRect(orientedRect, displayRect);
            matrix.postScale(
                    width / orientedRect.width(),
                    height / orientedRect.height(),
                    width / 2,
                    height / 2
            );
            setTransform(matrix, "applyTextureViewRotation(textureViewRotation=" + textureViewRotation + ")");
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A resize changes the width and height the rotation matrix depends on, so it is rebuilt
        // after each measure.
        applyTextureViewRotation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Nothing in the state survives detaching, so the video size and rotation must be set
        // again after reattaching.
        clear();
    }
}
