/*
 * Shows an image from a URI, center-cropped to fill the layer, with a full-size overlay view on
 * top whose background is a two-color gradient picked by a position index. The constructor removes
 * the URI from Fresco's cache before loading it, so the image is decoded again rather than served
 * from cache. setCurrentColorPosition changes the gradient. With no previous colors it sets the
 * new gradient at once. Otherwise it runs a 120 ms blend from the old pair of colors to the new
 * pair, then sets the helper's own gradient. Any running blend is cancelled before a new one
 * starts, and when the layer is hidden or paused.
 */
package cool.blaster.ui.editor.layer;

import android.animation.AnimatorSet;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;

import androidx.annotation.ColorInt;

import com.facebook.drawee.drawable.ScalingUtils;
import com.google.android.material.animation.ArgbEvaluatorCompat;

import cool.blaster.app.AnimationController;
import cool.blaster.app.Application;
import cool.blaster.app.Layer;
import cool.blaster.ui.widget.FrameLayout;
import cool.blaster.ui.widget.GradientHelper;
import cool.blaster.ui.widget.SimpleDraweeView;
import cool.blaster.util.ViewExtensionsKt;

public class ImageLayer extends Layer {
    private int currentColorPosition;
    /**
     * The two-color pair now shown on the overlay; the next color change blends from it.
     */
    private @ColorInt int[] colors = null;
    private final View gradientOverlay;
    private AnimatorSet animatorSet = null;

    public ImageLayer(FrameLayout backLayout, Uri currentUri, int position) {
        super(backLayout);
        Application.Companion.getFrescoPipeline().evictFromCache(currentUri);
        currentColorPosition = position;

        // Every lookup in this class passes position + 1 to GradientHelper, so the index offset
        // stays the same here and in setCurrentColorPosition.
        colors = GradientHelper.INSTANCE.getGradientColors60(position + 1);

        SimpleDraweeView imgView = new SimpleDraweeView(getContext());
        imgView.setImageURI(currentUri);
        imgView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        addView(imgView, new FrameLayout.LayoutParams(-1, -1));
        gradientOverlay = new View(getContext());
        // colors is already filled at this point, so this first call takes the animated branch,
        // blends the gradient into itself over 120 ms and ends by setting the helper's gradient.
        ViewExtensionsKt.runOnDraw(gradientOverlay, () -> setCurrentColorPosition(currentColorPosition));
        addView(gradientOverlay, new android.widget.FrameLayout.LayoutParams(-1, -1));
    }

    public void setCurrentColorPosition(int currentColorPosition) {
        cancelAnimation();
        this.currentColorPosition = currentColorPosition;

        // Keeps the outgoing pair in a final local so the animation keeps blending from it even
        // though colors is replaced on the next line.
        final @ColorInt int[] oldColors = colors;
        if (oldColors == null) {
            gradientOverlay.setBackground(GradientHelper.INSTANCE.getGradient60(currentColorPosition + 1));
            colors = GradientHelper.INSTANCE.getGradientColors60(this.currentColorPosition + 1);
        } else {
            colors = GradientHelper.INSTANCE.getGradientColors60(currentColorPosition + 1);
            animatorSet = AnimationController.Companion.newInstance(true).progress(new AnimationController.ProgressAnimation() {
                private float localProgress = 0.0f;

                @Override
                public float getAnimationProgress() {
                    return localProgress;
                }

                @Override
                public void setAnimationProgress(float t) {
                    // Blends each ARGB channel separately: t = 0 gives the old color and t = 1 the
                    // new one. Only the first two entries of each array are used.
                    final int c0 = ArgbEvaluatorCompat.getInstance().evaluate(t, oldColors[0], colors[0]);
                    final int c1 = ArgbEvaluatorCompat.getInstance().evaluate(t, oldColors[1], colors[1]);
                    gradientOverlay.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c0, c1}));
                    localProgress = t;
                }
            }).setDuration(120).start(() -> {
                // After the blend, the animated GradientDrawable is replaced by the helper's own
                // gradient for the new position.
                gradientOverlay.setBackground(GradientHelper.INSTANCE.getGradient60(
                        currentColorPosition + 1));
                return null;
            });
        }
    }

    @Override
    public void onHidden() {
        super.onHidden();
        cancelAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelAnimation();
    }

    private void cancelAnimation() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
    }

    public int getCurrentColorPosition() {
        return this.currentColorPosition;
    }
}
