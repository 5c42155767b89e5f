/*
 * Shows a small rounded, dark popup with two rows, one for sticker duration and one for editing
 * sticker text. Each row reports its string resource id to the listener, and that id is how the
 * caller tells the rows apart. The popup also stores the last text sticker it was opened for, so
 * the caller can read it back after a click.
 */
package cool.blaster.ui.editor.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import cool.blaster.R
import cool.blaster.sticker.TextStickerElement
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.radius

class StickerEditPopup(private val context: Context, private val clickListener: OnItemClickListener) : PopupWindow(context) {

    private var previousClickedSticker: TextStickerElement ?= null

    init {
        // A transparent window background leaves only the content's rounded black panel visible.
        setBackgroundDrawable(ColorDrawable(getColor(R.color.transparent)))
        animationStyle = R.style.StickerEditPopupAnimations

        // The rows are stacked vertically in a wrap-content panel with 9dp rounded corners.
        contentView = LinearLayout(context).apply {
            vertical()
            addView(Item(R.drawable.ic_camera_editor_submenu_duration, R.string.preview_sticker_duration_set))
            addView(Item(R.drawable.ic_camera_editor_submenu_edit, R.string.preview_sticker_text_edit))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setBackgroundColor(getColor(R.color.black90))
            radius(dpF(9F))
        }
    }

    fun getPreviousClickedSticker(): TextStickerElement? {
        return previousClickedSticker
    }

    fun setPreviousClickedSticker(previousClickedSticker: TextStickerElement?) {
        this.previousClickedSticker = previousClickedSticker
    }

    /**
     * Receives the clicked row's label string id, which serves as the item identifier.
     */
    fun interface OnItemClickListener {
        fun onItemClick(@StringRes textRes: Int)
    }

    /**
     * An inner class, so each row can use the popup's context and clickListener directly.
     */
    inner class Item(@DrawableRes iconRes: Int, @StringRes textRes: Int) : LinearLayout(context) {
        val icon = AppCompatImageView(context).apply {
            setImageResource(iconRes)
            // The icon is drawn at half opacity beside full-white text.
            alpha = 0.5f
        }
        val text = AppCompatTextView(context).apply {
            setText(textRes)
            // Skips loading the font in the layout preview, where font resources may not resolve.
            if (!isInEditMode) {
                typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
            }
            setTextColor(getColor(R.color.white))
            textSize = 13F
            setPadding(0, dp(9), dp(13), dp(10))
        }

        init {
            horizontal()
            // The icon is a 21dp square, vertically centered, with a 10dp left margin.
            addView(icon, LinearLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER_VERTICAL, iconMarginLeft, 0, 0, 0))
            addView(text, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 0, 0, 0))
            setBackgroundResource(R.drawable.ripple_transparent_white_20)
            // The click sends back the same textRes the row was built with.
            setOnClickListener {
                clickListener.onItemClick(textRes)
            }
        }
    }

    /**
     * Sizes are converted from dp once and shared by every row.
     */
    private companion object {
        val iconSize = dp(21)
        val iconMarginLeft = dp(10)
    }
}
