/*
 * A full-screen editor for typing a text sticker, with top controls that cycle alignment, fill
 * style and font, and a bottom palette that picks the text color. Each control bumps an index
 * field, and a matching update method wraps that index and pushes the result into the EditTextPad.
 * fromSticker loads an existing sticker's settings into those indices before editing. addSticker
 * reads the editor back, packs the values into a StickerTextInfo and hands it to
 * Callback.onSticker with the sticker being edited, or null for new text. Keyboard visibility
 * drives the flow: showing the keyboard fades in the backdrop, and hiding it while the layer is
 * visible commits the text.
 */
package cool.blaster.ui.editor.layer.create_text

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.app.Layer
import cool.blaster.sticker.StickerTextInfo
import cool.blaster.sticker.TextStickerElement
import cool.blaster.ui.editor.widget.ColorView
import cool.blaster.ui.editor.widget.EditTextPad
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.IconView
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.hideKeyboard
import cool.blaster.util.setShadow
import cool.blaster.util.showKeyboard
import cool.blaster.util.trimFix

class CreateTextLayer(layout: FrameLayout?, private val callback: Callback) : Layer(layout, true) {

    /**
     * Each tap moves to the next fill style; updateOutlineIcon wraps the index past the last
     * TextStyle back to NONE.
     */
    private val outlineIcon = IconView(context).apply {
        setImageResource(R.drawable.ic_camera_editor_text_fill_off)
        setOnClickListener {
            textStylesIndex++
            updateOutlineIcon()
        }
    }
    /**
     * Each tap cycles center, left and right alignment; updateGravityIcon wraps index 3 back to 0.
     */
    private val gravityIcon = IconView(context).apply {
        setImageResource(R.drawable.ic_camera_editor_text_align_center)
        setOnClickListener {
            gravityIndex++
            updateGravityIcon()
        }
    }
    /**
     * Shows the current font's title. Taps on the surrounding frame advance the font, while a long
     * press here jumps back to the first font.
     */
    private val fontTypeView = TextView(context).apply {
        gravity = Gravity.CENTER
        isAllCaps = true
        setText(fonts[0].titleRes)
        setPadding(dp(12), 0, dp(12), 0)
        textSize = 13f
        setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.round_line)
        setShadow(1f, 0f, dpF(1f), getColor(R.color.black30))
        // Skips loading the font resource when rendered in the layout editor preview.
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        }
        setOnLongClickListener {
            fontIndex = 0
            updateFontIcon()
            true
        }
    }
    /**
     * Commits nothing directly: it only hides the keyboard and drops focus, and
     * onKeyboardStateChanged turns the hidden keyboard into addSticker.
     */
    private val doneView = IconView(context).apply {
        setImageResource(R.drawable.ic_camera_editor_text_done)
        val p = dp(8)
        setPadding(p, p, p, p)
        setOnClickListener {
            hideKeyboard(editText)
            editText.clearFocus()
        }
    }

    private val editText = EditTextPad(context).apply {
        setPadding(dp(32), 0, dp(32), 0)
    }

    private val colorPickerAdapter = ColorPickerAdapter()
    private val colorPickerRecycler = RecyclerListView(context).apply {
        setHorizontalManager()
        adapter = colorPickerAdapter
        setPadding(dp(5), 0, dp(5), 0)
        setHasFixedSize(true)
        // Rebinding only the old and new positions redraws just the two swatches whose selection
        // mark changes.
        setOnItemClickListener { _, position ->
            val prev = selectedColorIndex
            selectedColorIndex = position
            colorPickerAdapter.notifyItemChanged(prev)
            colorPickerAdapter.notifyItemChanged(selectedColorIndex)
            updateTextColor()
        }
    }

    // Fades in a dark background behind the text while the keyboard is shown
    private val bgAnimator = ValueAnimator.ofInt(0, 89).apply {
        // Alpha climbs from 0 to 89 out of 255 on black, so the backdrop stays translucent.
        // Calling cancel() before start() restarts it from 0.
        duration = 200L
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener {
            editText.setBackgroundColor(
                ColorUtils.setAlphaComponent(
                    getColor(R.color.black),
                    it.animatedValue as Int
                )
            )
        }
    }

    /**
     * Copied into each StickerTextInfo and reset to false after every commit.
     */
    private var needToSelected: Boolean = false
    /**
     * Index into fonts; it can pass the last font until updateFontIcon wraps it.
     */
    private var fontIndex: Int = 0
    private var gravityIndex: Int = 0
    private var textStylesIndex: Int = 0
    /**
     * Index into colors; the adapter marks this position as selected.
     */
    private var selectedColorIndex: Int = 0

    /**
     * The sticker being edited, set by fromSticker; null means addSticker creates new text. It is
     * cleared after each commit.
     */
    private var currentSticker: TextStickerElement? = null

    init {
        // The editor is added first, so the top bar and palette added later are drawn over it.
        addView(editText, FrameLayout.LayoutParams(-1, -1, 0, 0, 0, 0))

        val top = LinearLayout(context).apply {
            setPadding(dp(5), 0, dp(8), 0)
            horizontal()
            setBackgroundResource(R.drawable.tabs_gradient_black)
            addView(gravityIcon, LinearLayout.LayoutParams(TOP_ICON_WIDTH, TOP_ICON_HEIGHT))
            addView(outlineIcon, LinearLayout.LayoutParams(TOP_ICON_WIDTH, TOP_ICON_HEIGHT))
            addView(
                FrameLayout(context).apply {
                    addView(
                        fontTypeView,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            dp(28),
                            Gravity.CENTER,
                            -TOP_ICON_WIDTH / 2,
                            0,
                            0,
                            0
                        )
                    )
                    setOnClickListener {
                        fontIndex++
                        updateFontIcon()
                    }
                },
                LinearLayout.LayoutParams(-1, -1, 1f)
            )
            addView(doneView, LinearLayout.LayoutParams(TOP_ICON_WIDTH, TOP_ICON_HEIGHT))
        }
        addView(top, LinearLayout.LayoutParams(-1, TOP_ICON_HEIGHT, Gravity.TOP))

        addView(
            colorPickerRecycler,
            FrameLayout.LayoutParams(
                -1,
                dp(50),
                Gravity.BOTTOM
            )
        )

        // Applies palette entry 0 (white), so fresh text matches the swatch that starts out
        // selected.
        updateTextColor()
    }

    /**
     * Receives the built text info and the sticker it came from, or null when the text is new.
     */
    interface Callback {
        fun onSticker(textInfo: StickerTextInfo, sticker: TextStickerElement?)
    }

    /**
     * Keeps the current fill style and swaps only the main color to the selected swatch's
     * firstColor.
     */
    private fun updateTextColor() {
        editText.setMainColorAndStyle(colors[selectedColorIndex].firstColor, editText.textStyle)
    }

    /**
     * Maps textStylesIndex onto TextStyle by ordinal and updates the icon and the EditTextPad
     * style, keeping mainColor. An out-of-range value, such as 3 after tapping past
     * ROUND_CORNERS_HALF_ALPHA, resets to 0 and recurses once to apply NONE.
     */
    private fun updateOutlineIcon() {
        when {
            textStylesIndex == TextStyle.NONE.ordinal -> {
                outlineIcon.setImageResource(R.drawable.ic_camera_editor_text_fill_off)
                editText.setMainColorAndStyle(
                    editText.mainColor,
                    TextStyle.NONE
                )
            }
            textStylesIndex == TextStyle.ROUND_CORNERS_FILL.ordinal -> {
                outlineIcon.setImageResource(R.drawable.ic_camera_editor_text_fill_on)
                editText.setMainColorAndStyle(
                    editText.mainColor,
                    TextStyle.ROUND_CORNERS_FILL
                )
            }

            textStylesIndex == TextStyle.ROUND_CORNERS_HALF_ALPHA.ordinal -> {
                outlineIcon.setImageResource(R.drawable.ic_camera_editor_text_fill_half)
                editText.setMainColorAndStyle(
                    editText.mainColor,
                    TextStyle.ROUND_CORNERS_HALF_ALPHA
                    )
            }

            else -> {
                textStylesIndex = 0
                updateOutlineIcon()
            }
        }
    }

    /**
     * 0 is center, 1 is start and 2 is end; both side alignments keep vertical centering. Any
     * other value resets to 0 and recurses, so a tap from 2 lands on center.
     */
    private fun updateGravityIcon() {
        when (gravityIndex) {
            0 -> {
                gravityIcon.setImageResource(R.drawable.ic_camera_editor_text_align_center)
                editText.gravity = Gravity.CENTER
            }
            1 -> {
                gravityIcon.setImageResource(R.drawable.ic_camera_editor_text_align_left)
                editText.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            2 -> {
                gravityIcon.setImageResource(R.drawable.ic_camera_editor_text_align_right)
                editText.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            }
            else -> {
                gravityIndex = 0
                updateGravityIcon()
            }
        }
    }

    /**
     * Wraps only the upper bound: with nine fonts, index 9 becomes 0. The label and the editor
     * typeface come from the same entry.
     */
    private fun updateFontIcon() {
        if (fontIndex >= fonts.size) fontIndex = 0
        fontTypeView.setText(fonts[fontIndex].titleRes)
        editText.typeface = fonts[fontIndex].fontData.typeface
    }

    /**
     * Builds the result from the editor state. Editing reuses the existing sticker's
     * StickerTextInfo and overwrites it in place, while new text gets a fresh instance.
     */
    fun addSticker() {
        editText.prepare()
        val textData = if (currentSticker?.textData != null) {
            with(currentSticker!!.textData) {
                text = editText.text.toString()
                fontData = fonts[fontIndex].fontData
                gravity = editText.gravity
                mainColor = editText.mainColor
                size = editText.getContentSize()
                needToSelected = needToSelected
                textStyle = editText.getTextStyle()
                this
            }
        } else {
            StickerTextInfo(
                editText.text.toString(),
                fonts[fontIndex].fontData,
                editText.gravity,
                editText.mainColor,
                editText.getContentSize(),
                needToSelected,
                editText.getTextStyle()
            )
        }
        // Drops the backdrop so the editor is transparent again.
        bgAnimator.cancel()
        editText.setBackgroundColor(0)
        // currentSticker is passed before it is cleared below, so the callback can tell an edit
        // from a create. Afterwards the editor is emptied for the next text.
        callback.onSticker(textData, currentSticker)
        editText.setText("")
        currentSticker = null
        needToSelected=false
    }

    /**
     * Loads a sticker's settings into the controls. A null argument only stores null and changes
     * nothing else.
     */
    fun fromSticker(currentSticker: TextStickerElement?) {
        this.currentSticker = currentSticker
        currentSticker?.let {
            // Alignment is read back from the sticker's pad: all START bits give 1, END gives 2,
            // and anything else gives center, matching updateGravityIcon.
            gravityIndex = when {
                (it.textPad.gravity and Gravity.START) == Gravity.START -> 1
                (it.textPad.gravity and Gravity.END) == Gravity.END -> 2
                else -> 0
            }
            // A font not in the list keeps the current fontIndex.
            val index = fonts.indexOfFirst { font -> font.fontData == it.textData.fontData }
            if (index != -1) fontIndex = index
            editText.setMainColorAndStyle(it.textData.mainColor, it.textData.textStyle)
            // Clearing and then appending replaces the old text with the sticker's trimmed text.
            editText.setText("")
            editText.append(it.getText().trimFix())
            // A color outside the palette selects the first swatch in the picker, while the text
            // keeps the mainColor set above until a swatch is tapped.
            val color = indexOfColor(it.textData.mainColor)
            if (color != -1) {
                selectedColorIndex = color
                colorPickerAdapter.notifyDataSetChanged()
            } else {
                selectedColorIndex = 0
                colorPickerAdapter.notifyDataSetChanged()
            }
            // Restored by ordinal, so TextStyle's declaration order must match the cases in
            // updateOutlineIcon.
            textStylesIndex = it.textData.textStyle.ordinal
            // These calls turn the restored indices into the label, typeface, gravity, icons and
            // style.
            updateFontIcon()
            updateGravityIcon()
            updateOutlineIcon()
        }
    }

    /**
     * Linear search that returns the first palette entry whose firstColor matches, or -1.
     */
    private fun indexOfColor(color: Int): Int {
        for (i in colors.indices) if (colors[i].firstColor == color) return i
        return -1
    }

    /**
     * Requests focus before opening the keyboard; the keyboard appearing then starts the backdrop
     * fade.
     */
    fun focus() {
        editText.requestFocus()
        showKeyboard(editText)
    }

    /**
     * Starts hidden until a caller shows it.
     */
    override fun onCreate() {
        super.onCreate()
        hide()
    }

    /**
     * Hiding the layer also hides the keyboard and stops the fade, then clears the backdrop so a
     * half-run animation leaves no tint.
     */
    override fun onHidden() {
        super.onHidden()
        hideKeyboard(editText)
        bgAnimator.cancel()
        editText.setBackgroundColor(0)
    }

    override fun onPause() {
        super.onPause()
        hideKeyboard(editText)
    }

    /**
     * Showing the keyboard restarts the fade from 0. Hiding it while the layer is visible commits
     * through addSticker; when the layer is not visible, no sticker is made.
     */
    override fun onKeyboardStateChanged(visible: Boolean) {
        super.onKeyboardStateChanged(visible)
        if (visible) {
            bgAnimator.cancel()
            bgAnimator.start()
        }
        if (isVisibleForUser() && !visible) {
            addSticker()
        }
    }

    /**
     * Binds one ColorView per palette entry, drawn from both colors and marked when its position
     * equals selectedColorIndex.
     */
    inner class ColorPickerAdapter : RecyclerView.Adapter<RecyclerListView.Holder>() {
        override fun getItemCount() = colors.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RecyclerListView.Holder(
                ColorView(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(dp(34), dp(50))
                }
            )

        override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
            (holder.itemView as ColorView).setColor(
                colors[position].firstColor,
                colors[position].secondColor
            )
            (holder.itemView as ColorView).toggleSelected(
                position == selectedColorIndex
            )
        }
    }


    companion object {
        private val TOP_ICON_HEIGHT = dp(64)
        private val TOP_ICON_WIDTH = dp(52)

        /**
         * This order defines the font button's cycle; index 0 is what a new layer and a long press
         * use.
         */
        private val fonts = arrayOf(
            Font("google_sans_medium.ttf", R.string.sans_medium),
            Font("arial_rounded_regular.otf", R.string.arial_rounded),
            Font("comic_sans_ms.ttf", R.string.comic_sans),
            Font("georgia.ttf", R.string.georgia),
            Font("prata_regular.ttf", R.string.prata),
            Font("racifico_regular.ttf", R.string.racifico),
            Font("roboto_black_italic.ttf", R.string.roboto_italic),
            Font("roboto_slab_regular.ttf", R.string.roboto_slab),
            Font("verveine_corp.otf", R.string.verveine)
        )

        /**
         * The palette shown in the picker, in this order. firstColor is the text's main color, and
         * secondColor is the paired value that getTextColor returns for fill styles.
         */
        val colors = arrayOf(
            TextColor(0xffffffff.toInt(), 0xff000000.toInt()),
            TextColor(0xff000000.toInt(), 0xffffffff.toInt()),
            TextColor(0xff51abff.toInt(), 0xffffffff.toInt()),
            TextColor(0xff69e763.toInt(), 0xffffffff.toInt()),
            TextColor(0xffffcc00.toInt(), 0xffffffff.toInt()),
            TextColor(0xffff9743.toInt(), 0xffffffff.toInt()),
            TextColor(0xffff4e4e.toInt(), 0xffffffff.toInt()),
            TextColor(0xffff2d92.toInt(), 0xffffffff.toInt()),
            TextColor(0xffd329eb.toInt(), 0xffffffff.toInt()),
            TextColor(0xff82e0b7.toInt(), 0xffffffff.toInt()),
            TextColor(0xff5755ed.toInt(), 0xffffffff.toInt()),
            TextColor(0xff9e7bff.toInt(), 0xffffffff.toInt()),
            TextColor(0xffcdbbff.toInt(), 0xff000000.toInt()),
            TextColor(0xff626262.toInt(), 0xffffffff.toInt()),
            TextColor(0xffa3a3a3.toInt(), 0xffffffff.toInt()),
            TextColor(0xffd0d0d0.toInt(), 0xff000000.toInt()),
            TextColor(0xff1d00ff.toInt(), 0xffffffff.toInt()),
            TextColor(0xff397aff.toInt(), 0xffffffff.toInt()),
            TextColor(0xff49d4ed.toInt(), 0xff000000.toInt()),
            TextColor(0xff1c9a26.toInt(), 0xffffffff.toInt()),
            TextColor(0xff38bf43.toInt(), 0xffffffff.toInt()),
            TextColor(0xff83e28a.toInt(), 0xff000000.toInt()),
            TextColor(0xffcd3838.toInt(), 0xffffffff.toInt()),
            TextColor(0xffd55959.toInt(), 0xffffffff.toInt()),
            TextColor(0xffffc3c3.toInt(), 0xff000000.toInt()),
            TextColor(0xffb47a11.toInt(), 0xffffffff.toInt()),
            TextColor(0xffe0bd7e.toInt(), 0xff000000.toInt()),
            TextColor(0xffffe1ac.toInt(), 0xff000000.toInt()),
        )

        /**
         * Gives the glyph color for a style. NONE uses the color as is. Fill styles swap in the
         * palette's secondColor, so black (0xff000000) with ROUND_CORNERS_FILL gives white; a
         * color not in the palette stays unchanged. Under ROUND_CORNERS_HALF_ALPHA, white stays
         * white instead of taking its paired black.
         */
        fun getTextColor(color: Int, textStyle: TextStyle): Int {
           return when (textStyle) {
                TextStyle.NONE -> {
                    color
                }
                TextStyle.ROUND_CORNERS_HALF_ALPHA -> {
                    if (color == Color.WHITE) {
                        Color.WHITE
                    } else {
                        for (i in colors.indices) if (colors[i].firstColor == color) return colors[i].secondColor
                        color
                    }
                }
                else -> {
                    for (i in colors.indices) if (colors[i].firstColor == color) return colors[i].secondColor
                    color
                }
            }
        }

        /**
         * Gives the fill color behind the text: 0 for NONE and the main color for fill styles. The
         * exception is white under ROUND_CORNERS_HALF_ALPHA, which becomes the light gray
         * 0xffd8d8d8.
         */
        fun getBgColor(color:Int,textStyle: TextStyle):Int{
            return when(textStyle){
                TextStyle.NONE -> 0
                TextStyle.ROUND_CORNERS_HALF_ALPHA ->{
                    if(color == Color.WHITE) 0xffd8d8d8.toInt()
                    else color
                }
                else -> {
                    color
                }
            }
        }
    }


}
