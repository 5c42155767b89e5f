/*
 * Lays out a string with a StaticLayout and builds a closed outline path around its lines, so that
 * a round-cornered background can be painted behind the text, with or without the text itself.
 * Each setter stores its value and calls notifyStaticLayout. That method rebuilds the paint sizes,
 * the layout and the path from the shared fields: text, gravity, padding, parent size, text size
 * and scale. draw paints the path for the two round-corner styles, and paints the layout when text
 * drawing is on, optionally centred vertically in the parent. The width, height and bounds queries
 * read the last built layout or path.
 */
package cool.blaster.ui.editor.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import cool.blaster.R;
import cool.blaster.app.Layer;
import cool.blaster.ui.editor.layer.create_text.CreateTextLayer;
import cool.blaster.ui.editor.layer.create_text.TextStyle;
import cool.blaster.util.ExKt;
import cool.camera.Blaster;

import java.util.Arrays;

public class TextPad {
    /**
     * Outline around the laid-out lines. notifyStaticLayout rebuilds it and resets it to empty
     * when the text is empty.
     */
    private final Path textOutlinePath = new Path();
    /**
     * Fills the outline. Its corner radius comes from a CornerPathEffect set on each rebuild,
     * which rounds the stepped path even though the style is FILL.
     */
    private final Paint textOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    /**
     * Null until non-empty text has been laid out, and set back to null for empty text. draw,
     * getWidth and getHeight check for this.
     */
    private StaticLayout staticLayout;
    private int gravity = Gravity.CENTER;
    private int parentWidth;
    private int parentHeight;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    /**
     * When false, draw paints only the outline, and setMainColorAndStyle gives the text paint the
     * background color.
     */
    private boolean isDrawText = false;
    /**
     * Widest line in pixels, computed lazily by getWidth. Zero means not yet computed, and every
     * rebuild resets it.
     */
    private int cacheWidth = 0;
    /**
     * Text size in sp, before scale is applied.
     */
    private float textSize = 25;
    /**
     * Multiplies the layout width, text size, corner radius, line margins and padding offsets.
     */
    private float scale = 1f;

    public TextStyle style = TextStyle.NONE;
    private int mainColor = Color.WHITE;

    public TextPad() {
        textPaint.setAntiAlias(true);
        textPaint.setUnderlineText(false);

        textOutlinePaint.setStyle(Paint.Style.FILL);
        textOutlinePaint.setAntiAlias(true);
        textOutlinePaint.setDither(true);
        textOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
        textOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setScale(float scale) {
        this.scale = scale;
        notifyStaticLayout();
    }

    /**
     * Re-applies the current color and style, because which paint gets which color depends on this
     * flag.
     */
    public void toggleDrawText(boolean v) {
        isDrawText = v;
        setMainColorAndStyle(mainColor, style);
    }

    public int getMainColor() {
        return mainColor;
    }

    /**
     * Colors come from CreateTextLayer by color and style. With text drawing on, the text gets the
     * style's text color, with a soft shadow only for plain white text, and the outline gets the
     * background color at the style's alpha. With it off, both paints get the background color, or
     * transparent when the style's background alpha is zero. setAlpha runs after setColor so the
     * style's alpha replaces the color's own.
     */
    public void setMainColorAndStyle(int color, TextStyle style) {
        mainColor = color;
        this.style = style;

        if (isDrawText) {
            int textColor = CreateTextLayer.Companion.getTextColor(color, style);
            textPaint.setColor(textColor);

            if (style == TextStyle.NONE && textColor == Color.WHITE) {
                ExKt.setShadow(textPaint, 2, 0, ExKt.dpF(2), ExKt.getColor(R.color.black20));
            } else {
                textPaint.clearShadowLayer();
            }

            if (style.getBgAlpha() > 0) {
                textOutlinePaint.setColor(CreateTextLayer.Companion.getBgColor(mainColor, style));
                textOutlinePaint.setAlpha(style.getBgAlpha());
            } else {
                textOutlinePaint.setColor(Color.TRANSPARENT);
            }
        } else {
            textPaint.clearShadowLayer();

            if (style.getBgAlpha() > 0) {
                int bgColor = CreateTextLayer.Companion.getBgColor(mainColor, style);
                textPaint.setColor(bgColor);
                textOutlinePaint.setColor(bgColor);
                textOutlinePaint.setAlpha(style.getBgAlpha());
            } else {
                textPaint.setColor(Color.TRANSPARENT);
                textOutlinePaint.setColor(Color.TRANSPARENT);
            }
        }

        notifyStaticLayout();
    }

    /**
     * Returns without drawing for the plain style when text drawing is off, and also when there is
     * no layout. With translate set, the canvas is saved, moved and restored by count, so the
     * caller's transform is left as it was.
     */
    public void draw(Canvas canvas, boolean translate) {
        if (style == TextStyle.NONE && !isDrawText) {
            return;
        }

        if (staticLayout == null) {
            return;
        }

        int save = translate ? canvas.save() : 0;

        // Horizontal shift: END takes both paddings, a gravity without the START bits takes the
        // left padding, and START takes none. The vertical shift centres the layout: with
        // parentHeight 400 and a layout height of 100, y moves by 150.
        if (translate) {
            int xOffset = 0;
            if ((gravity & Gravity.END) == Gravity.END) {
                xOffset = paddingLeft + paddingRight;
            } else if ((gravity & Gravity.START) != Gravity.START) {
                xOffset = paddingLeft;
            }
            canvas.translate(xOffset, (float) parentHeight / 2f - (float) getHeight() / 2f);
        }

        // Only these two styles paint the outline path.
        if (style == TextStyle.ROUND_CORNERS_FILL || style == TextStyle.ROUND_CORNERS_HALF_ALPHA) {
            canvas.drawPath(textOutlinePath, textOutlinePaint);
        }

        if (isDrawText) {
            staticLayout.draw(canvas);
        }

        if (translate) {
            canvas.restoreToCount(save);
        }
    }

    private static int binarySearchSize(TextPaint paint, int unused, String text, int maxWidth, int low, int high) {
        int mid = (int) Math.floor((high - low) / 2.0F) + low;

        while (low < mid) {
            if (hasLineBreak(paint, unused, text, mid, maxWidth)) {
                high = mid;
            } else {
                low = mid;
            }

            mid = (int) Math.floor((high - low) / 2.0F) + low;
        }

        return mid;
    }

    private static boolean hasLineBreak(TextPaint paint, int unused, String text, int textSize, int maxWidth) {
        paint.setTextSize(textSize);
        return paint.measureText(text) > maxWidth;
    }

    /**
     * Rebuilds everything derived from the fields. Every setter calls this, so several setters in
     * a row each redo the full layout.
     */
    public void notifyStaticLayout() {
        cacheWidth = 0;
        // The parent width minus both paddings, times scale, rounded up: 1000 wide with 40 and 40
        // padding at scale 0.5 gives ceil(920 × 0.5) = 460.
        int width = (int) Math.ceil((parentWidth - (paddingLeft + paddingRight)) * scale);

        // Converts the scaled sp size to pixels with the display metrics. This runs before the
        // empty check, so the paints stay current even without text.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize * scale, Blaster.context.getResources().getDisplayMetrics()));
        // A new effect on each rebuild, so the 6dp corner radius follows scale.
        textOutlinePaint.setPathEffect(new CornerPathEffect(Layer.dpFloat(6) * scale));

        // Empty or null text clears the path and drops the layout, which makes draw a no-op and
        // the sizes zero.
        if (TextUtils.isEmpty(text)) {
            textOutlinePath.reset();
            staticLayout = null;
            return;
        }


        Layout.Alignment alignment;
        // Gravity.END and Gravity.START include the relative-direction bit. So only relative
        // values select these alignments, and CENTER, LEFT and RIGHT all fall through to centre
        // alignment.
        if ((gravity & Gravity.END) == Gravity.END) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        } else if ((gravity & Gravity.START) == Gravity.START) {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        } else {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }

        // The builder exists from API 23. Both branches use a line multiplier of 1, no extra
        // spacing, and include font padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            staticLayout = StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, width)
                    .setAlignment(alignment)
                    .setLineSpacing(0, 1)
                    .setIncludePad(true)
                    .build();
        } else {
            staticLayout = new StaticLayout(text, textPaint, width, alignment, 1, 0, true);
        }

        textOutlinePath.reset();

        // The path starts at the top-left of the first line's box and walks down the right edges
        // line by line, making steps where line widths differ. It then climbs back up the left
        // edges from the last line, using boxes offset by the right and bottom padding.
        RectF current = getLineBounds(0, false);
        textOutlinePath.moveTo(current.left, current.top);

        float[] gap = new float[staticLayout.getLineCount()];
        for (int i = 0; i < gap.length; i++) {
            gap[i] = getLineBounds(i, false).width();
        }
        float[] buffers = new float[staticLayout.getLineCount()];
        Arrays.fill(buffers, 0f);

        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            current = getLineBounds(i, false);
            textOutlinePath.lineTo(current.right + buffers[i], current.top);
            textOutlinePath.lineTo(current.right + buffers[i], current.bottom);
        }

        for (int i = staticLayout.getLineCount() - 1; i >= 0; i--) {
            current = getLineBounds(i, true);
            textOutlinePath.lineTo(current.left - buffers[i], current.bottom);
            textOutlinePath.lineTo(current.left - buffers[i], current.top);
        }

        textOutlinePath.close();
    }

    public void setText(String text) {
        this.text = text;
        notifyStaticLayout();
    }

    /**
     * The size the pad may fill. The layout width is derived from it minus the horizontal padding.
     */
    public void setSize(int w, int h) {
        this.parentWidth = w;
        this.parentHeight = h;
        notifyStaticLayout();
    }

    /**
     * Rebuilds at once, then schedules one more rebuild through Blaster.runInUI with a delay
     * argument of 80.
     */
    public void setTypeface(Typeface tf) {
        textPaint.setTypeface(tf);
        notifyStaticLayout();
        Blaster.runInUI(this::notifyStaticLayout, 80);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        notifyStaticLayout();
    }

    /**
     * Pixels, unscaled here. notifyStaticLayout subtracts left and right from the width, and
     * getLineBounds shifts the boxes by the padding for START and END gravity.
     */
    public void setPadding(int l, int t, int r, int b) {
        paddingLeft = l;
        paddingTop = t;
        paddingRight = r;
        paddingBottom = b;
        notifyStaticLayout();
    }

    public void setTextSize(float sp) {
        textSize = sp;
        notifyStaticLayout();
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * False with no layout or only one line, and true with more than five lines. Otherwise it
     * returns whether the second-to-last line has zero width. Any exception while reading the
     * layout yields false.
     */
    public boolean isPrevLineEmpty() {
        try {
            if (staticLayout == null || 1 >= staticLayout.getLineCount()) {
                return false;
            }

            if (staticLayout.getLineCount() > 5) {
                return true;
            }

            return staticLayout.getLineWidth(staticLayout.getLineCount() - 2) == 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Box for one line: the line's extents widened by 12dp on each side, plus 4dp above the first
     * line and 4dp below the last, all times scale. START moves the box right and down by padding,
     * END moves it left and down, and centred text is not shifted. flip selects the right and
     * bottom padding instead of the left and top.
     */
    private RectF getLineBounds(int line, boolean flip) {
        float l = staticLayout.getLineLeft(line);
        float r = staticLayout.getLineRight(line);
        float t = staticLayout.getLineTop(line);
        float b = staticLayout.getLineBottom(line);

        l -= Layer.dp(12) * scale;
        r += Layer.dp(12) * scale;

        if (line == 0) {
            t -= Layer.dp(4) * scale;
        }

        if (line == staticLayout.getLineCount() - 1) {
            b += Layer.dp(4) * scale;
        }

        RectF rect = new RectF();
        rect.set(l, t, r, b);

        if ((gravity & Gravity.START) == Gravity.START) {
            if (flip) {
                rect.offset(paddingRight * scale, paddingBottom * scale);
            } else {
                rect.offset(paddingLeft * scale, paddingTop * scale);
            }
        } else if ((gravity & Gravity.END) == Gravity.END) {
            if (flip) {
                rect.offset(-paddingRight * scale, paddingBottom * scale);
            } else {
                rect.offset(-paddingLeft * scale, paddingTop * scale);
            }
        }

        return rect;
    }

    /**
     * Widest line, truncated to int. If every line has zero width the cache stays zero, so it is
     * recomputed on each call.
     */
    public int getWidth() {
        if (staticLayout == null) {
            return 0;
        }

        if (cacheWidth > 0) {
            return cacheWidth;
        }

        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            if (staticLayout.getLineWidth(i) > cacheWidth) {
                cacheWidth = (int) staticLayout.getLineWidth(i);
            }
        }
        return cacheWidth;
    }

    public int getHeight() {
        if (staticLayout == null) {
            return 0;
        }

        return staticLayout.getHeight();
    }

    /**
     * Bounds of the outline path, line margins included, not of the bare text. The rectangle is
     * empty after empty text.
     */
    public RectF getBounds() {
        RectF rect = new RectF();
        textOutlinePath.computeBounds(rect, true);
        return rect;
    }

    public String getText() {
        return text;
    }
}
