/*
 * Builds styled text in place through chainable calls that each attach a span over the whole
 * current content, from 0 to length, and return the same builder. The typeface calls share the
 * typefaceSpan field, so a new typeface replaces the last one, while color, size and click spans
 * pile up. The nested movement method is set on a TextView and turns taps into ClickableSpan
 * clicks. A press selects the span's range, and a release fires the span, which runs the handler
 * given to clickable.
 */
package cool.blaster.util

import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.BaseMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import cool.blaster.R
import cool.blaster.app.Application

/**
 * Extends SpannableStringBuilder so it can be passed wherever a CharSequence or Spannable is
 * taken; both constructors hand the text straight to the builder.
 */
class Text : SpannableStringBuilder {

    constructor(text: String) : super(text)
    constructor(text: CharSequence) : super(text)

    /**
     * Last typeface span this builder set, or null before any typeface call; it is kept only so
     * the next typeface call can remove it.
     */
    private var typefaceSpan: Any? = null

    /**
     * Detaches the stored span but leaves the field pointing at it; every caller overwrites the
     * field right after.
     */
    private fun clearTypeface() {
        typefaceSpan?.let { removeSpan(it) }
    }

    override fun get(index: Int): Char {
        return super.get(index)
    }

    override val length: Int
        get() {
            return super.length
        }

    /**
     * Requires Application.context to be non-null, or the !! throws. The font is resolved on each
     * call and the span covers only the text present now, so an empty builder gets a zero-length
     * span.
     */
    fun medium(): Text {
        clearTypeface()
        setSpan(
            CustomTypefaceSpan(
                "",
                ResourcesCompat.getFont(
                    Application.context!!,
                    R.font.roboto_medium
                )
            ).also { typefaceSpan = it }, 0, length, 0
        )
        return this
    }

    /**
     * Same steps as medium with the regular font, also replacing any earlier typeface span.
     */
    fun regular(): Text {
        clearTypeface()
        setSpan(
            CustomTypefaceSpan(
                "",
                ResourcesCompat.getFont(
                    Application.context!!,
                    R.font.roboto_regular
                )
            ).also { typefaceSpan = it }, 0, length, 0
        )
        return this
    }

    fun fontGoogleSansMedium(): Text {
        clearTypeface()
        setSpan(
            CustomTypefaceSpan(
                "",
                ResourcesCompat.getFont(
                    Application.context!!,
                    R.font.google_sans_medium
                )
            ).also { typefaceSpan = it }, 0, length, 0
        )
        return this
    }

    /**
     * Adds one click span over the whole text, so calling it twice leaves two spans and the
     * movement method below fires only the first it finds. The handler gets the builder's full
     * string at click time, the data given here and the tapped view.
     */
    fun clickable(
        data: Any? = null,
        underlineText: Boolean = false,
        onClick: (text: String, data: Any?, textView: View) -> Unit
    ): Text {
        setSpan(
            object : ClickableSpan() {

                // Only the underline flag is set and super is not called, so this span does not
                // recolor the text; color() decides that.
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = underlineText
                }

                override fun onClick(widget: View) {
                    widget.isSelected = false
                    onClick(this@Text.toString(), data, widget)
                }
            }, 0, length, 0
        )
        return this
    }

    /**
     * Each call adds another color span without removing earlier ones.
     */
    fun color(color: Int): Text {
        setSpan(ForegroundColorSpan(color), 0, length, 0)
        return this
    }

    fun smallSize(): Text {
        // The factor 0.80 scales the current size, so 20sp text draws at 16sp.
        setSpan(RelativeSizeSpan(0.80f), 0, length, 0)
        return this
    }

    fun size(pixels: Int): Text {
        // The true flag reads the value as density-independent pixels, so size(14) draws at 14dp,
        // which is 28 physical pixels on a 2x screen.
        setSpan(AbsoluteSizeSpan(pixels, true), 0, length, 0)
        return this
    }

    // Movement method that only dispatches clicks on ClickableSpans, without arbitrary selection
    class ClickableMovementMethod : BaseMovementMethod() {

        /**
         * Handles only press and release; moves and cancels return false without touching the
         * selection. Touch coordinates are turned into layout coordinates before the lookup: a
         * touch at x 50 with left padding 16 and scrollX 0 gives layout x 34.
         */
        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    var x = event.x.toInt()
                    var y = event.y.toInt()

                    x -= widget.totalPaddingLeft
                    y -= widget.totalPaddingTop

                    x += widget.scrollX
                    y += widget.scrollY

                    val layout = widget.layout
                    val line = layout.getLineForVertical(y)
                    val off = layout.getOffsetForHorizontal(line, x.toFloat())

                    // Looks up click spans at the single offset under the finger; when spans
                    // overlap, only the first one returned is used.
                    val spans = buffer.getSpans(off, off, ClickableSpan::class.java)

                    if (spans.isNotEmpty()) {
                        when (event.actionMasked) {
                            MotionEvent.ACTION_UP -> spans[0].onClick(widget)
                            // The press only highlights the span's range through the buffer's
                            // selection. The click waits for the release, and a press or release
                            // over plain text clears the highlight instead.
                            MotionEvent.ACTION_DOWN -> Selection.setSelection(
                                buffer,
                                buffer.getSpanStart(spans[0]),
                                buffer.getSpanEnd(spans[0])
                            )
                        }
                        // Returning true consumes the event so the view does not act on it
                        // further.
                        return true
                    } else {
                        Selection.removeSelection(buffer)
                    }
                }
            }
            return false
        }

        /**
         * Clears any selection left in newly attached text, so no highlight shows before the first
         * tap.
         */
        override fun initialize(widget: TextView, text: Spannable) {
            Selection.removeSelection(text)
        }

        override fun canSelectArbitrarily(): Boolean {
            return false
        }

        companion object {
            private var sInstance: ClickableMovementMethod? = null

            /**
             * Created on first read and returned to every later caller, so all TextViews that use
             * it share one instance with no fields of its own.
             */
            val getInstance: Text.ClickableMovementMethod
                get() {
                    if (sInstance == null) {
                        sInstance = Text.ClickableMovementMethod()
                    }
                    return sInstance!!
                }
        }
    }

}
