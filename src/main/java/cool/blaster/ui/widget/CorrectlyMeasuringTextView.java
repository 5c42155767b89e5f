/*
 * A text view that picks its text size from emoji counts and, for multi-line text, narrows its
 * measured width to its widest laid-out line. setBySupportLink sets size, text and links, then
 * requests layout. onMeasure then re-measures with an exact width.
 */
package cool.blaster.ui.widget;

import android.content.Context;
import android.text.Layout;
import android.text.util.Linkify;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cool.emoji.Emoji;

public class CorrectlyMeasuringTextView extends AppCompatTextView {
    public CorrectlyMeasuringTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CorrectlyMeasuringTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CorrectlyMeasuringTextView(Context context) {
        this(context, null);
    }

    /**
     * Uses the emoji and non-emoji counts from Emoji.replaceEmoji. One to five emoji and nothing
     * else give 32sp, any total under 6 gives 22sp, and the rest get 16sp. Returns true when there
     * are no non-emoji counts.
     */
    public boolean setBySupportLink(CharSequence text) {
        Emoji.ParsedEmoji emoji = Emoji.replaceEmoji(text, 1, false);
        boolean allEmoji = emoji.notEmojiCount == 0 && emoji.emojisCount > 0 && emoji.emojisCount < 6;
        if (allEmoji) {
            setTextSize(32f);
        } else if (emoji.notEmojiCount + emoji.emojisCount < 6) {
            setTextSize(22f);
        } else {
            setTextSize(16f);
        }

        setText(text);
        // A transparent highlight, so tapping a link shows no selection colour.
        setHighlightColor(0);
        Linkify.addLinks(this, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        requestLayout();

        return allEmoji || emoji.notEmojiCount == 0;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Any throwable, such as getLayout returning null, leaves the first measurement in place.
        try {
            Layout textLayout = getLayout();
            // Single-line text keeps its default measurement.
            if (textLayout.getLineCount() <= 1) return;
            float max_line = 0;

            // Measures each line's drawn width, rounds it, and keeps the largest.
            for (int n = textLayout.getLineCount() - 1; n >= 0; n--) {
                float lineWidth = textLayout.getPaint().measureText(getText(), textLayout.getLineStart(n), textLayout.getLineEnd(n));
                max_line = Math.max(max_line, Math.round(lineWidth));
            }

            super.onMeasure(
                    MeasureSpec.EXACTLY | Math.min((int) max_line + getPaddingLeft() + getPaddingRight(), getMeasuredWidth()),
                    MeasureSpec.EXACTLY | getMeasuredHeight()
            );
        } catch (Throwable ignore) {}
    }
}
