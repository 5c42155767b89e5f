// Stand-in for osome stickydecorator's SimpleTextDrawable (not served): one line of text on an optional rounded background.
package com.osome.stickydecorator;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class SimpleTextDrawable extends Drawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private final RectF backgroundBounds = new RectF();
    private final int paddingHorizontal;
    private final int paddingVertical;
    private final float cornerRadius;
    private final SimpleGravity gravity;
    private String text = "";

    private SimpleTextDrawable(Builder b) {
        textPaint.setTextSize(b.textSize);
        textPaint.setColor(b.textColor);
        if (b.typeface != null) textPaint.setTypeface(b.typeface);
        backgroundPaint.setColor(b.backgroundColor);
        paddingHorizontal = b.paddingHorizontal;
        paddingVertical = b.paddingVertical;
        cornerRadius = b.cornerRadius;
        gravity = b.gravity;
        setText("0");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    /** Text width plus the horizontal padding on both sides. */
    public int getTextWidth() {
        return textBounds.width() + 2 * paddingHorizontal;
    }

    /** Places the drawable with its top edge at y, centred on x, sized to the text and padding. */
    public void setTopCenter(float x, int y) {
        int halfWidth = getTextWidth() / 2;
        setBounds((int) x - halfWidth, y, (int) x + halfWidth, y + textBounds.height() + 2 * paddingVertical);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        backgroundBounds.set(bounds);
        if (Color.alpha(backgroundPaint.getColor()) > 0) {
            canvas.drawRoundRect(backgroundBounds, cornerRadius, cornerRadius, backgroundPaint);
        }
        float x;
        switch (gravity) {
            case LEFT:
                x = bounds.left + paddingHorizontal;
                break;
            case RIGHT:
                x = bounds.right - paddingHorizontal - textBounds.width();
                break;
            default:
                x = bounds.exactCenterX() - textBounds.width() / 2f;
        }
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        backgroundPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
        backgroundPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static int dp(int value) {
        return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
    }

    public enum SimpleGravity {
        LEFT, RIGHT, CENTER
    }

    public static class Builder {
        private float textSize = dp(12);
        private int textColor = Color.BLACK;
        private int backgroundColor = Color.TRANSPARENT;
        private float cornerRadius = 0;
        private int paddingHorizontal = 0;
        private int paddingVertical = 0;
        private SimpleGravity gravity = SimpleGravity.CENTER;
        private Typeface typeface;

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setTextSizeDp(int size) {
            textSize = dp(size);
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setPaddingSymmetricDp(int horizontal, int vertical) {
            paddingHorizontal = dp(horizontal);
            paddingVertical = dp(vertical);
            return this;
        }

        public Builder setBackgroundCornerRadiusDp(int radius) {
            cornerRadius = dp(radius);
            return this;
        }

        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setTextGravity(SimpleGravity gravity) {
            this.gravity = gravity;
            return this;
        }

        public SimpleTextDrawable build() {
            return new SimpleTextDrawable(this);
        }
    }
}
