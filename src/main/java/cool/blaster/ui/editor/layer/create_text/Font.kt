/*
 * Pairs a font asset file name, wrapped in FontData, with the string resource shown as its title.
 */
package cool.blaster.ui.editor.layer.create_text

import cool.blaster.api.data.FontData

class Font(
    val fontData: FontData,
    val titleRes: Int
) {

    constructor(fontName: String, titleRes: Int) : this(FontData(fontName), titleRes)
}
