/*
 * Mutable text settings for one text sticker. isEmpty is true when the text is null or "".
 */
package cool.blaster.sticker

import android.util.Size
import cool.blaster.api.data.FontData
import cool.blaster.ui.editor.layer.create_text.TextStyle

class StickerTextInfo(
    var text: String?,
    var fontData: FontData,
    var gravity: Int,
    var mainColor: Int,
    var size: Size,
    var isSelected: Boolean,
    var textStyle: TextStyle
) {

    val isEmpty: Boolean
        get() = text.isNullOrEmpty()

}
