/*
 * Text input for the editor's text layer that keeps a TextPad in step with its own state and draws
 * it beneath the normal EditText glyphs. The overridden setters and onTextChanged, onMeasure and
 * setPadding forward text, typeface, gravity, size, padding and measured size to the TextPad.
 * setMainColorAndStyle derives the visible text colour and shadow from the same colour and style.
 * A gesture detector sees every touch first and treats a single tap outside the text's bounds as a
 * request to hide the keyboard and drop focus. A text-size search caches results by the length of
 * the longest line and clears the cache whenever the view's size changes.
 */
package cool.blaster.ui.editor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import cool.blaster.R;
import cool.blaster.app.Layer;
import cool.blaster.ui.editor.layer.create_text.CreateTextLayer;
import cool.blaster.ui.editor.layer.create_text.TextStyle;
import cool.blaster.util.ExKt;
import cool.blaster.util.ViewExtensionsKt;

import java.util.Arrays;

public class EditTextPad extends AppCompatEditText {
    private static final float DEFAULT_MIN_TEXT_SIZE = 10;
    private static final float DEFAULT_MAX_TEXT_SIZE = 25;
    private static final int DEFAULT_MIN_WIDTH = 800;
    private final boolean isCursorVisible;
    private final GestureDetector clickGestureDetector;
    public boolean clickToCloseEnabled = true;
    private final TextPad textPad;
    private int maxWidth;
    /**
     * Maps a longest-line length in characters to a text size found by binarySearch.
     */
    private final SparseIntArray textCachedSizes = new SparseIntArray();
    private float minTextSize;
    private float maxTextSize;

    private float scaleFactor = 1;
    private final float minWidth;
    private TextPaint textPaint;

    public interface SizeTester {
        /**
         * Tests a text size against the available space.
         *
         * @param suggestedSize Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return an integer < 0 if text is smaller than the space, 0 if text fits, > 0 if text is too big
         */
        int onTestSize(int suggestedSize, RectF availableSpace);
    }

    public EditTextPad(Context context) {
        super(context);
        isCursorVisible = false;
        clickGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                RectF r = textPad.getBounds();
                float width = r.width();
                float height = r.height();
                // The text box is assumed to be vertically centred in the view. Because right and
                // bottom are computed as left or top plus the size plus 10dp, the hit box grows by
                // 10dp only on its left and top edges.
                r.top = getMeasuredHeight() / 2f - height / 2f - Layer.dp(10);
                if ((textPad.getGravity() & Gravity.START) == Gravity.START) {
                    r.left = getPaddingStart() - Layer.dp(10);
                } else if ((textPad.getGravity() & Gravity.END) == Gravity.END) {
                    r.left = (getMeasuredWidth() - getPaddingEnd()) - width - Layer.dp(10);
                } else {
                    r.left = getMeasuredWidth() / 2f - width / 2f - Layer.dp(10);
                }
                r.right = r.left + width + Layer.dp(10);
                r.bottom = r.top + height + Layer.dp(10);
                // a tap outside the text closes the keyboard
                if (!r.contains(e.getX(), e.getY())) {
                    ExKt.hideKeyboard(EditTextPad.this);
                    clearFocus();
                    // Returning true consumes the tap through the short-circuit in
                    // dispatchTouchEvent, so the EditText never sees it.
                    return true;
                }
                // Taps inside the text fall through to normal EditText handling, such as cursor
                // placement.
                return false;
            }
        });
        // scaledDensity turns sp into pixels with the user's font scale applied, e.g. 3.0 gives
        // 30px and 75px.
        minTextSize = getResources().getDisplayMetrics().scaledDensity * DEFAULT_MIN_TEXT_SIZE;
        maxTextSize = getResources().getDisplayMetrics().scaledDensity * DEFAULT_MAX_TEXT_SIZE;
        minWidth = DEFAULT_MIN_WIDTH;
        // textPad is created before the setters below, so their overrides forward the initial
        // gravity, size and typeface to it. During the superclass constructor it is still null,
        // which is why those overrides check for null.
        textPad = new TextPad();
        setWillNotDraw(false);
        setPrivateImeOptions("nm");
        getPaint().setUnderlineText(false);
        setInputType(InputType.TYPE_CLASS_TEXT | getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setImeOptions(262144);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // The one-argument setTextSize takes sp, so this is the same 25sp as maxTextSize.
        setTextSize(DEFAULT_MAX_TEXT_SIZE);
        setIncludeFontPadding(false);
        setBackground(null);
        setMaxLines(5);
        ViewExtensionsKt.fontGoogleSansMedium(this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Cleared before anything else so sizes found for the old dimensions are not reused.
        textCachedSizes.clear();
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            adjustTextSize();
        }
    }

    private void adjustTextSize() {
        // The width available to text, with compound padding (padding plus any compound drawables)
        // taken off both sides.
        maxWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    }

    private int efficientTextSizeSearch(int start, int end, SizeTester sizeTester,
                                        RectF availableSpace) {
        // A non-empty hint is measured in place of the typed text.
        String text = !TextUtils.isEmpty(getHint()) ? getHint().toString() : getText().toString();
        String[] words = text.split("\\r?\\n");
        Log.d("lines", Arrays.toString(words));
        int maxSize = 0;
        for (String i : words) {
            maxSize = Math.max(i.length(), maxSize);
        }
        // Texts whose longest line has the same number of characters share one cached result.
        int key = maxSize;
        Log.d("key", String.valueOf(key));
        int size = textCachedSizes.get(key);
        // SparseIntArray returns 0 for a missing key, so a stored size of 0 is searched again.
        if (size != 0) {
            Log.d("size", String.valueOf(size));
            return size;
        }
        Log.d("start", String.valueOf(start));
        Log.d("end", String.valueOf(end));
        size = binarySearch(start, end, sizeTester, availableSpace);
        textCachedSizes.put(key, size);
        Log.d("avail", availableSpace.toShortString());
        return size;
    }

    private int binarySearch(int start, int end, SizeTester sizeTester, RectF availableSpace) {
        int lastBest = start;
        int lo = start;
        // end is exclusive, so the search covers start through end - 1.
        int hi = end - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            int midValCmp = sizeTester.onTestSize(mid, availableSpace);
            if (midValCmp < 0) {
                lastBest = lo;
                lo = mid + 1;
            } else if (midValCmp > 0) {
                hi = mid - 1;
                lastBest = hi;
            } else {
                return mid;
            }
        }
        return lastBest;
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public int getMaxWidth() {
        return maxWidth;
    }

    @Override
    public void setMaxWidth(int maxpixels) {
        maxWidth = maxpixels;
    }

    public Size getContentSize() {
        return new Size(textPad.getWidth(), textPad.getHeight());
    }

    public Size getViewSize() {
        return new Size(getMeasuredWidth(), getMeasuredHeight());
    }

    public int getMainColor() {
        return textPad.getMainColor();
    }

    public void setMainColorAndStyle(int mainColor, TextStyle style) {
        // TextPad is updated first because getTextStyle, used next, reads the style back from it.
        textPad.setMainColorAndStyle(mainColor, style);
        int textColor = CreateTextLayer.Companion.getTextColor(mainColor, getTextStyle());
        updateTextShadow(textColor);
        super.setTextColor(textColor);
        invalidate();
    }

    private void updateTextShadow(int mainColor) {
        // A soft shadow is applied only to plain white text; every other combination clears it
        // with zero radius and colour.
        if (getTextStyle() == TextStyle.NONE && mainColor == Color.WHITE) {
            ViewExtensionsKt.setShadow(this, 2, 0, Layer.dp(2), ExKt.getColor(R.color.black20));
        } else {
            ViewExtensionsKt.setShadow(this, 0, 0, 0, 0);
        }
    }

    public TextStyle getTextStyle() {
        return textPad.style;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When clickToCloseEnabled is false, the detector is not fed events at all, so its tap
        // state does not build up.
        return (clickToCloseEnabled && clickGestureDetector.onTouchEvent(event)) || super.dispatchTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawing TextPad before super puts it behind the text glyphs.
        textPad.draw(canvas, true);
        super.onDraw(canvas);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView's constructor sets text before textPad is assigned, so this override can run
        // while it is null.
        if (textPad != null) {
            textPad.setText(String.valueOf(text));
            if (textPad.isPrevLineEmpty()) {
                // Deleting the last character re-enters onTextChanged with the shorter text, which
                // TextPad then sees.
                removeLast();
            }
        }
    }

    private void removeLast() {
        try {
            int length = getText().length();
            if (length > 0) {
                getText().delete(length - 1, length);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs on each measure pass so TextPad's layout size matches the view's measured size.
        textPad.setSize(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void setTypeface(Typeface tf) {
        if (textPad != null) {
            textPad.setTypeface(tf);
        }
        super.setTypeface(tf);
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        if (textPad != null) {
            textPad.setGravity(gravity);
        }
    }

    public void prepare() {
        try {
            // setText goes through onTextChanged, so TextPad receives the trimmed text too.
            setText(ExKt.trimFix(getText()));
            invalidate();
        } catch (Throwable e) {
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

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
