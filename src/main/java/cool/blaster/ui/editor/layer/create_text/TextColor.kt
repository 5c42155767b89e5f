/*
 * Holds a palette entry's main color and its paired second color as ARGB ints.
 */
package cool.blaster.ui.editor.layer.create_text

import android.graphics.Color

class TextColor(
    val firstColor: Int,
    val secondColor: Int
) {
    /**
     * Accepts hex strings with or without a leading #; Color.parseColor throws
     * IllegalArgumentException on malformed input.
     */
    constructor(
        textColor: String,
        outlineColor: String
    ) : this(
        Color.parseColor(if (textColor.startsWith("#")) textColor else "#$textColor"),
        Color.parseColor(if (outlineColor.startsWith("#")) outlineColor else "#$outlineColor")
    )
}
