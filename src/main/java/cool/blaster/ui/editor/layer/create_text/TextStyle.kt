/*
 * Text fill styles, each with a background alpha; CreateTextLayer stores their ordinals as
 * indices.
 */
package cool.blaster.ui.editor.layer.create_text

enum class TextStyle(val bgAlpha: Int) {
    NONE(0),
    ROUND_CORNERS_FILL(255),
    ROUND_CORNERS_HALF_ALPHA(153)
}
