/*
 * Extension helpers that cover a whole text with one Android span, join texts with + while keeping
 * their spans, and turn a Drawable into an inline image. Each style helper goes through the
 * private apply. A String receiver gets a new SpannableString, while a SpannableString receiver
 * gets the span added to that same object.
 */
package cool.blaster.util

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.View
import com.facebook.widget.text.span.BetterImageSpan

/**
 * TextUtils.concat keeps the spans of both operands. Wrapping the result in a SpannableString lets
 * it feed the helpers below.
 */
operator fun CharSequence.plus(s: CharSequence) = SpannableString(TextUtils.concat(this, s))

fun CharSequence.bold() = apply(this, StyleSpan(Typeface.BOLD))

fun CharSequence.italic() = apply(this, StyleSpan(Typeface.ITALIC))

fun CharSequence.underline() = apply(this, UnderlineSpan())

fun CharSequence.strike() = apply(this, StrikethroughSpan())

fun CharSequence.sup() = apply(this, SuperscriptSpan())

fun CharSequence.sub() = apply(this, SubscriptSpan())

fun CharSequence.size(size: Int) = apply(this, AbsoluteSizeSpan(size))

fun CharSequence.scal(size: Float) = apply(this, RelativeSizeSpan(size))

fun CharSequence.color(color: Int) = apply(this, ForegroundColorSpan(color))

fun CharSequence.background(color: Int) = apply(this, BackgroundColorSpan(color))

fun CharSequence.url(url: String, s: CharSequence) = apply(this, URLSpan(url))

fun CharSequence.clickable(isDrawUnderline: Boolean, onClicks: () -> Unit) =
    apply(this, object : ClickableSpan() {
        override fun onClick(widget: View) {
            onClicks()
        }

        // When isDrawUnderline is false, the default drawing is skipped entirely, so neither the
        // link colour nor the underline is applied.
        override fun updateDrawState(ds: TextPaint) {
            if (isDrawUnderline) super.updateDrawState(ds)
            else ds.isUnderlineText = false
        }
    })

fun CharSequence.font(type: Typeface) = apply(this, CustomTypefaceSpan("", type))

fun Drawable.span(
    width: Int = intrinsicWidth,
    height: Int = intrinsicHeight,
    align: Int = 1,
    padding: CharSequence = ""
): SpannableString {
    // This changes the drawable's own bounds, and the defaults give it its intrinsic size.
    setBounds(0, 0, width, height)
    // A single non-breaking space is the placeholder character the image span covers. Padding is
    // joined on both sides with +, which keeps the span.
    val span = apply("\u00A0", BetterImageSpan(this, align))
    return padding + span + padding
}

// Spans the whole text; only String and SpannableString keep their content, anything else becomes empty.
private fun apply(seq: CharSequence, what: CharacterStyle) =
    (if (seq is String) SpannableString(seq) else seq as? SpannableString ?: SpannableString(""))
        .apply { setSpan(what, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
