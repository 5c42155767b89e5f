/*
 * A PinToTimeElement whose content is a plain View that draws a TextPad centred in its measured
 * area. The element's dimensions are the text size plus fixed margins, fixed at construction. The
 * setSticker overloads push a StickerTextInfo's gravity, colour, style, font, size and text into
 * the pad, and the element overload also copies another sticker's scale, move and rotation.
 */
package cool.blaster.sticker

import android.content.Context
import android.graphics.Canvas
import android.view.View
import cool.blaster.ui.editor.widget.TextPad
import cool.blaster.util.dpF
import cool.blaster.util.logd

/**
 * Margins are added to the text size only here, so later setSticker calls change the pad's size
 * but not these constructor dimensions.
 */
class TextStickerElement(
    val context: Context,
    var textData: StickerTextInfo
) : PinToTimeElement(
    textData.size.width + TEXT_MARGIN_HORIZONTAL,
    textData.size.height + TEXT_MARGIN_VERTICAL
) {

    val textPad = TextPad()

    /**
     * 25F is also reapplied by each setSticker call.
     */
    init {
        textPad.toggleDrawText(true)
        textPad.setTextSize(25F)
    }

    fun getText(): String? = textData.text

    override fun initView(): View {
        return object : View(context) {
            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                // Shifts by half the spare space on each axis; a view 300 wide with a pad 200 wide
                // gives an X offset of 50.
                canvas.translate(
                    measuredWidth / 2F - textPad.width / 2F,
                    measuredHeight / 2F - textPad.height / 2F
                )
                logd(msg = "Test sticker translate X: ${measuredWidth / 2F - textPad.width / 2F}; Y: ${measuredHeight / 2F - textPad.height / 2F}")
                textPad.draw(canvas, true)
            }
        }
    }

    /**
     * textData is shared by reference with the source sticker, not copied, so later edits to that
     * object affect both elements.
     */
    fun setSticker(sticker: TextStickerElement) {
        this.textData = sticker.textData
        this.mScale = sticker.mScale
        this.mMoveX = sticker.mMoveX
        this.mMoveY = sticker.mMoveY
        this.mRotate = sticker.mRotate

        textPad.setGravity(sticker.textData.gravity)
        textPad.setMainColorAndStyle(textData.mainColor, textData.textStyle)
        if (textData.fontData != null) {
            textPad.setTypeface(textData.fontData.typeface)
        }
        textPad.setTextSize(25F)
        textPad.setSize(textData.size.width, textData.size.height)
        textPad.setText(textData.text)
    }

    /**
     * Updates only the pad's text settings; the element's position, scale and rotation stay as
     * they are.
     */
    fun setSticker(textData: StickerTextInfo) {
        this.textData = textData

        textPad.setGravity(textData.gravity)
        textPad.setMainColorAndStyle(textData.mainColor, textData.textStyle)
        if (textData.fontData != null) {
            textPad.setTypeface(textData.fontData.typeface)
        }
        textPad.setTextSize(25F)
        textPad.setSize(textData.size.width, textData.size.height)
        textPad.setText(textData.text)
    }

    /**
     * Padding around the text area, added to the size passed to PinToTimeElement.
     */
    companion object {
        val TEXT_MARGIN_HORIZONTAL = dpF(value = 24)
        val TEXT_MARGIN_VERTICAL = dpF(value = 8)
    }
}
