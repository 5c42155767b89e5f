/*
 * Extends a text view so that a TextPad mirrors its text, typeface, gravity, text size and
 * padding, and draws beneath the view's own text. onMeasure passes the offered size to the pad. It
 * then forces the view to that size plus 12dp on each side and 4dp above and below, the same
 * margins TextPad adds around its lines.
 */
package cool.blaster.ui.editor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Size;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import cool.blaster.app.Layer;
import cool.blaster.util.ViewExtensionsKt;

public class TextViewPad extends AppCompatTextView {

    /**
     * Set by a field initializer, so it is still null while the superclass constructor calls the
     * overridden setters below. That is why each of them checks for null.
     */
    private final TextPad textPad = new TextPad();

    public TextViewPad(Context context) {
        super(context);

        setWillNotDraw(false);

        getPaint().setUnderlineText(false);

        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(25);
        setBackground(null);
        ViewExtensionsKt.fontGoogleSansMedium(this);
    }

    /**
     * Size of the pad's laid-out text, which can be smaller than the measured view.
     */
    public Size getContentSize() {
        return new Size(textPad.getWidth(), textPad.getHeight());
    }

    public Size getViewSize() {
        return new Size(getMeasuredWidth(), getMeasuredHeight());
    }



    @Override
    public void onDraw(Canvas canvas) {
        // The pad draws first so that the view's normal text lands on top of it.
        textPad.draw(canvas, true);

        super.onDraw(canvas);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called from the super constructor before textPad is initialized
        if (textPad != null) {
            textPad.setText(String.valueOf(text));
        }
    }

    @Override
    public void onMeasure(int widthMS, int heightMS) {
        // Both sizes are read without checking the spec mode.
        int w = MeasureSpec.getSize(widthMS);
        int h = MeasureSpec.getSize(heightMS);

        textPad.setSize(w, h);

        // For example, if Layer.dp(12) is 36 and Layer.dp(4) is 12, an offer of 300 × 100 measures
        // the view exactly 372 × 124.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(w + Layer.dp(12) * 2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h + Layer.dp(4) * 2, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public void setTypeface(Typeface typeface) {
        super.setTypeface(typeface);
        if (textPad != null) {
            textPad.setTypeface(typeface);
        }
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        if (textPad != null) {
            textPad.setGravity(gravity);
        }
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        if (textPad != null) {
            textPad.setTextSize(size);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        if (textPad != null) {
            textPad.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Returning false lets the framework apply alpha without an offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
