/*
 * Shows a URL-loaded image through Fresco using two DraweeHolders in turn, so a new image loads
 * into the holder that is not on screen while the old one stays visible. isFirst chooses the
 * holder that onDraw paints and verifyDrawable accepts. setImage loads into the other holder, and
 * its listener flips isFirst once the final image is set. lastRequestFirst records which holder
 * the latest request went to, so a completion from an older request to the other holder does not
 * swap the view. Window attach and detach, and temporary detach, are forwarded to both holders,
 * along with the drawable callback they need to reach this view.
 */
package cool.blaster.ui.editor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class FixFrescoView extends View {
    private final DraweeHolder firstDraweeHolder;

    private final DraweeHolder secondDraweeHolder;

    /**
     * True while the first holder is on screen. It starts false, so the first setImage loads into
     * the first holder.
     */
    private boolean isFirst = false;

    /**
     * When true, the most recent setImage call loaded into firstDraweeHolder.
     */
    private boolean lastRequestFirst = false;

    public FixFrescoView(Context context) {
        super(context);
        // Each holder gets its own hierarchy. A zero fade makes the swap instant, and FIT_XY
        // stretches the image to the view bounds.
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        builder.setFadeDuration(0);
        firstDraweeHolder = DraweeHolder.create(builder.build(), getContext());
        GenericDraweeHierarchyBuilder builder2 = new GenericDraweeHierarchyBuilder(getResources());
        builder2.setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        builder2.setFadeDuration(0);
        secondDraweeHolder = DraweeHolder.create(builder2.build(), getContext());
    }

    public void setImage(String url) {
        ImageRequestBuilder bui = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url));
        bui.setRequestPriority(Priority.HIGH);
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setImageRequest(bui.build());
        // Always the holder not shown: with isFirst false the request goes to the first holder,
        // and the next call goes to the second.
        final boolean loadsFirst = !isFirst;
        lastRequestFirst = loadsFirst;
        builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                // The holder of the most recent request becomes visible once its image is set.
                if (loadsFirst == lastRequestFirst) {
                    isFirst = loadsFirst;
                    invalidate();
                }
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                // On failure nothing is swapped, so the previously shown image stays.
                super.onFailure(id, throwable);
            }
        });
        // Setting a controller on a holder that already has one replaces its pending request.
        if (!isFirst) {
            firstDraweeHolder.setController(builder.build());
        } else {
            secondDraweeHolder.setController(builder.build());
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = (isFirst ? firstDraweeHolder : secondDraweeHolder).getTopLevelDrawable();
        if (drawable != null) {
            // Bounds are set on every draw, so the image follows the view's current measured size.
            drawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            drawable.draw(canvas);
        }
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Only the visible holder's drawable is accepted, so invalidations from the loading holder
        // do not redraw the view.
        return who == (isFirst ? firstDraweeHolder : secondDraweeHolder).getTopLevelDrawable()
                || super.verifyDrawable(who);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.attach();
    }

    /**
     * Paired with onStartTemporaryDetach so the holders are re-attached after a temporary detach.
     */
    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        this.attach();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.detach();
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        this.detach();
    }

    /**
     * Both holders are attached, so the hidden one can keep loading. Registering this view as the
     * drawable callback lets their drawables request redraws.
     */
    private void attach() {
        firstDraweeHolder.onAttach();
        if (firstDraweeHolder.getTopLevelDrawable() != null) {
            firstDraweeHolder.getTopLevelDrawable().setCallback(this);
        }
        secondDraweeHolder.onAttach();
        if (secondDraweeHolder.getTopLevelDrawable() != null) {
            secondDraweeHolder.getTopLevelDrawable().setCallback(this);
        }
    }

    /**
     * Clearing the callbacks stops the drawables from reaching this view while it is off the
     * window.
     */
    private void detach() {
        firstDraweeHolder.onDetach();
        if (firstDraweeHolder.getTopLevelDrawable() != null) {
            firstDraweeHolder.getTopLevelDrawable().setCallback(null);
        }
        secondDraweeHolder.onDetach();
        if (secondDraweeHolder.getTopLevelDrawable() != null) {
            secondDraweeHolder.getTopLevelDrawable().setCallback(null);
        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
