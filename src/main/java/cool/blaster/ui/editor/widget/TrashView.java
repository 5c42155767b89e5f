/*
 * Draws a round delete target in a fixed 88dp square: a filled circle with a trash icon centred on
 * it. A progress value set through setAnimationProgress grows the circle from 66dp towards 86dp
 * and blends its color from a translucent black towards an opaque red. AnimationController drives
 * that value over a duration of 120. The two start methods animate towards the active or the
 * default look and ignore a request in the same direction as the last one. Setting the visibility
 * to GONE cancels any animation and resets progress.
 */
package cool.blaster.ui.editor.widget;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import cool.blaster.R;
import cool.blaster.app.AnimationController;
import cool.blaster.app.Layer;
import cool.blaster.util.ExKt;

public class TrashView extends View implements AnimationController.ProgressAnimation {
    public static final float MIN_TRASH_DISTANCE = Layer.dpFloat(118);
    public static final float DEFAULT_SIZE = Layer.dpFloat(66);
    public static final float ACTIVE_SIZE = Layer.dpFloat(86);

    public static final int ICON_SIZE = Layer.dp(36);
    private static final int DEFAULT_COLOR = Color.parseColor("#66000000");
    private static final int ACTIVE_COLOR = Color.parseColor("#ff4c33");
    /**
     * One drawable shared by every instance. The static block below fixes its bounds once.
     */
    private static final Drawable TRASH_ICON = ExKt.getDrawable(R.drawable.ic_camera_editor_remove);

    static {
        TrashView.TRASH_ICON.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
    }
    public float progress = 0;
    private float size = DEFAULT_SIZE;
    private final RectF canvasRect = new RectF();
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AnimatorSet animatorSet = null;
    /**
     * Direction of the last request: null before any request or after hiding, false for forward,
     * true for reverse. It is used to skip repeated requests.
     */
    private Boolean isLastProgressReverse = null;

    public TrashView(Context context) {
        super(context);
        background.setColor(DEFAULT_COLOR);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The oval is drawn in a saved, translated canvas so that a size-wide circle sits in the
        // middle. The icon is then centred with a second translation.
        canvas.save();
        canvas.translate((canvasRect.width() / 2 - size / 2), (canvasRect.height() / 2 - size / 2));
        canvas.drawOval(0, 0, size, size, background);
        canvas.restore();

        canvas.translate((canvasRect.width() / 2 - ICON_SIZE / 2f), (canvasRect.height() / 2 - ICON_SIZE / 2f));
        TRASH_ICON.draw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs and always measures 88dp square. canvasRect keeps that size
        // for centring in onDraw.
        int size = MeasureSpec.makeMeasureSpec(Layer.dp(88), MeasureSpec.EXACTLY);
        super.onMeasure(size, size);

        canvasRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public float getAnimationProgress() {
        return progress;
    }

    @Override
    public void setAnimationProgress(float progress) {
        this.progress = progress;
        // Linear blend: at progress 0.5 the circle is 66dp + 20dp × 0.5 = 76dp across.
        this.size = DEFAULT_SIZE + (ACTIVE_SIZE - DEFAULT_SIZE) * progress;

        background.setColor(ExKt.rangeColor(DEFAULT_COLOR, ACTIVE_COLOR, progress));

        invalidate();
    }

    /**
     * Cancels any running animation before starting a new one, so two animations do not both set
     * progress. The completion callback clears the reference.
     */
    public void startAnimationProgress(boolean isReverse) {
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }

        AnimationController controller = AnimationController.Companion.newInstance(true);
        if (isReverse) {
            controller.progressReverse(this);
        } else {
            controller.progress(this);
        }

        animatorSet = controller.setDuration(120).start(() -> {
            animatorSet = null;
            return null;
        });
    }

    /**
     * Runs forward unless the last request was already forward.
     */
    public void startAnimationProgress() {
        if (isLastProgressReverse != null) {
            if (!isLastProgressReverse) {
                return;
            }
        }
        isLastProgressReverse = false;
        startAnimationProgress(false);
    }

    /**
     * Runs in reverse unless the last request was already in reverse.
     */
    public void startAnimationProgressReverse() {
        if (isLastProgressReverse != null) {
            if (isLastProgressReverse) {
                return;
            }
        }
        isLastProgressReverse = true;
        startAnimationProgress(true);
    }

    public float getSize() {
        return size;
    }

    @Override
    public void setVisibility(int visibility) {
        // Going GONE stops any animation and snaps back to the default look. It also forgets the
        // last direction, so the next request in either direction runs.
        if(visibility == View.GONE) {
            if (animatorSet != null) {
                animatorSet.cancel();
                animatorSet = null;
            }
            isLastProgressReverse = null;
            setAnimationProgress(0);
        }
        super.setVisibility(visibility);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
