/*
 * A two-thumb horizontal range slider that maps integer values between minRange and maxRange onto
 * thumb positions across the view's width. setValue and setRange turn the values into a 0..1
 * progress for each Thumb, and each Thumb builds its oval rect from the view's measured size, so
 * onMeasure recomputes every rect after sizing. A press on a thumb makes it active and larger.
 * Moves turn x into a value, refuse crossings and gaps under 4, and report onRangeChanged. Release
 * or cancel shrinks the thumb and reports onRangeConfirmed.
 */
package cool.blaster.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import cool.blaster.R;
import cool.blaster.util.ViewExtensionsKt;

import java.util.ArrayList;
import java.util.List;

public class AgeRangeSeekBar extends View {

    private final float trackHeight = ViewExtensionsKt.dpF(this, 2);
    private final float thumbSize = ViewExtensionsKt.dpF(this, 16);
    private final float thumbActiveSize = ViewExtensionsKt.dpF(this, 20);
    /**
     * These paints are static, so a colour set by initTheme on any instance applies to every
     * instance.
     */
    private static final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Thumb> thumbs = new ArrayList<>(2);
    /**
     * Index into thumbs of the thumb being dragged, or -1 when none; 0 is the min thumb and 1 the
     * max thumb.
     */
    private int activeThumb = -1;
    private OnRangeChangeListener rangeChangeListener;
    /**
     * Value bounds; a value maps to progress as (value - minRange) / (maxRange - minRange).
     */
    public int minRange = 0;
    public int maxRange = 100;
    private int minValue = 0;
    private int maxValue = 100;

    public AgeRangeSeekBar(Context context) {
        this(context, null);
    }

    public AgeRangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AgeRangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Thumb 0 tracks minValue and thumb 1 tracks maxValue; the rest of the class indexes them
        // directly.
        thumbs.add(new Thumb(this));
        thumbs.add(new Thumb(this));
        initTheme();

        // The layout preview shows a sample range.
        if (isInEditMode()) {
            setValue(35, 65);
        }
    }

    public void initTheme() {
        trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.red2_25));
        thumbPaint.setColor(ContextCompat.getColor(getContext(), R.color.red2));
    }

    public void setOnRangeChangeListener(OnRangeChangeListener rangeChangeListener) {
        this.rangeChangeListener = rangeChangeListener;
    }

    /**
     * The current values are not clamped to the new bounds; only the thumb progress is clamped, in
     * Thumb.setProgress.
     */
    public void setRange(int minValue, int maxValue) {
        minRange = minValue;
        maxRange = maxValue;
        updateProgress();
    }

    public void setValue(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        updateProgress();
    }

    private void updateProgress() {
        // Example: bounds 18..68 and minValue 30 give (30 - 18) / 50 = 0.24.
        thumbs.get(0).setProgress((float) (minValue - minRange) / getMaxRange());
        thumbs.get(1).setProgress((float) (maxValue - minRange) / getMaxRange());
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final float baselineHeight = getMeasuredHeight() / 2F;
        final float halfTrackHeight = trackHeight / 2F;
        // Full-width background track, centred vertically.
        canvas.drawRoundRect(
                0,
                baselineHeight - halfTrackHeight,
                getMeasuredWidth(),
                baselineHeight + halfTrackHeight,
                trackHeight * 2,
                trackHeight * 2,
                trackPaint
        );
        // Highlighted segment runs from half a normal thumb width inside the min thumb's left edge
        // to half inside the max thumb's right edge.
        canvas.drawRect(
                thumbs.get(0).rectF.left + thumbSize / 2,
                baselineHeight - halfTrackHeight,
                thumbs.get(1).rectF.right - thumbSize / 2,
                baselineHeight + halfTrackHeight,
                thumbPaint
        );

        for (int i = 0; i < thumbs.size(); i++) {
            final Thumb thumb = thumbs.get(i);
            thumb.onDraw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ViewExtensionsKt.fixedTouchAga(this);

        final float x = ev.getX();

        switch (ev.getAction()) {
            // Moves are consumed only while a thumb grabbed on ACTION_DOWN is active.
            case MotionEvent.ACTION_MOVE: {
                if (activeThumb != -1) {
                    return move(x);
                }
                return false;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Releasing shrinks the thumb back and reports the final range once.
                if (activeThumb != -1) {
                    final Thumb thumb = thumbs.get(activeThumb);
                    thumb.toggleActive(false);
                    invalidate();
                    activeThumb = -1;

                    if (rangeChangeListener != null) {
                        rangeChangeListener.onRangeConfirmed(minValue, maxValue);
                    }

                    return true;
                }
                return false;
            }

            // Only a press inside a thumb's current rect starts a drag, and the min thumb is
            // checked first, so it wins where the two overlap. A press elsewhere returns false, so
            // the view gets no further events of that gesture.
            case MotionEvent.ACTION_DOWN: {
                for (int i = 0; i < thumbs.size(); i++) {
                    final Thumb thumb = thumbs.get(i);
                    if (thumb.contains(x)) {
                        thumb.toggleActive(true);
                        activeThumb = i;
                        invalidate();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean move(float x) {
        // Touch x as a fraction of the full view width.
        final float position = x / getMeasuredWidth();
        final boolean leftThumbActive = activeThumb == 0;
        final Thumb minThumb = thumbs.get(0);
        final Thumb maxThumb = thumbs.get(1);
        // Rejects a move that would carry the min thumb past the max thumb's widened left edge, or
        // the max thumb before the min thumb's widened right edge.
        if ((leftThumbActive && x > maxThumb.getLeft()) || (!leftThumbActive && minThumb.getRight() > x)) {
            return false;
        }

        // the two values are kept at least 4 apart
        if (leftThumbActive) {
            // Example: bounds 18..68 (span 50) and position 0.25 give ceil(12.5) = 13, so newValue
            // is 31, which is refused if maxValue - 31 < 4. A touch left of the view clamps to 0.
            final int additive = Math.max(0, (int) Math.ceil(getMaxRange() * position));
            final int newValue = minRange + additive;
            if (maxValue - newValue < 4) return false;
            // Progress comes from the raw position, so the thumb follows the finger rather than
            // snapping to the integer value.
            thumbs.get(0).setProgress(position);
            minValue = newValue;
        } else {
            // Clamped to the span, so a touch beyond the right edge yields maxRange.
            final int additive = Math.min(getMaxRange(), (int) Math.ceil(getMaxRange() * position));
            final int newValue = minRange + additive;
            if (newValue - minValue < 4) return false;
            thumbs.get(1).setProgress(position);
            maxValue = newValue;
        }

        // Called on every accepted step of a drag.
        if (rangeChangeListener != null) {
            rangeChangeListener.onRangeChanged(minValue, maxValue);
        }

        invalidate();
        return true;
    }

    private int getMaxRange() {
        return maxRange - minRange;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the parent's spec size. Height is fixed to the active thumb size plus 14dp,
        // whatever the spec mode.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) thumbActiveSize + (int) ViewExtensionsKt.dpF(this, 14), MeasureSpec.EXACTLY)
        );
        // Thumb rects depend on the measured size, so they are rebuilt after each measure.
        for (int i = 0; i < thumbs.size(); i++) {
            final Thumb thumb = thumbs.get(i);
            thumb.update();
        }
    }

    public class Thumb {
        private final AgeRangeSeekBar parent;
        private final RectF rectF = new RectF();
        private float progress = 0;
        private boolean isActive = false;

        public Thumb(AgeRangeSeekBar parent) {
            this.parent = parent;
        }

        public void setProgress(float progress) {
            // Clamped to 0..1.
            this.progress = Math.max(0, Math.min(1, progress));
            update();
        }

        public void onDraw(Canvas canvas) {
            canvas.drawOval(rectF, thumbPaint);
        }

        public void toggleActive(boolean value) {
            isActive = value;
            update();
        }

        public void update() {
            final float baselineHeight = parent.getMeasuredHeight() / 2F;
            // Travel is the width minus the thumb size, so the oval stays inside the view.
            // Example: width 300, size 16, progress 0.5 gives left 142.
            final float offsetX = (parent.getMeasuredWidth() - getSize()) * progress;
            rectF.set(
                    offsetX,
                    baselineHeight - getSize() / 2F,
                    offsetX + getSize(),
                    baselineHeight + getSize() / 2F
            );
        }

        public float getLeft() {
            // getLeft and getRight widen the rect by half the active size; move uses them as
            // crossing limits.
            return rectF.left - thumbActiveSize / 2;
        }

        public float getRight() {
            return rectF.right + thumbActiveSize / 2;
        }

        public boolean contains(float x) {
            // The rect is all zeros until update runs, and such an empty rect matches no x.
            return rectF.left < rectF.right && x >= rectF.left && x < rectF.right;
        }

        private float getSize() {
            // An active thumb is drawn larger.
            return isActive ? thumbActiveSize : thumbSize;
        }
    }

    /**
     * onRangeChanged fires on each accepted drag step, and onRangeConfirmed fires on release.
     */
    public interface OnRangeChangeListener {
        void onRangeChanged(int minValue, int maxValue);
        void onRangeConfirmed(int minValue, int maxValue);
    }
}
