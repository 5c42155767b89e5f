/*
 * Maps gift combo counts and top-three user places to colours, drawables and an animation for
 * stream UI views. The object holds no state: each function reads resources through the Context it
 * is given. Combo counts pick a gradient tier, and places 1 to 3 pick a badge and a border colour
 * array. Any other place yields no badge and a single transparent border colour.
 */
package cool.blaster.ui.stream.base

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import cool.blaster.R
import cool.blaster.app.AnimationController
import cool.blaster.util.drawable

/**
 * Helper object with some UI components related methods
 */

object StreamUiComponentsHelper {

    /**
     * Scales both counter views to 1.2 over 150 ms, and the callback given to the first start
     * scales them back to 1 over another 150 ms. The returned Animator comes from the outer start
     * call; the scale-back is created inside the callback and is not returned.
     */
    fun comboIncrementAnimationStart(
        giftCountText: View,
        giftCountShadowText: View
    ): Animator {

        return AnimationController
            .newInstance()
            .setDuration(150)
            .scale(giftCountText, 1.2f)
            .scale(giftCountShadowText, 1.2f)
            .start {
                AnimationController
                    .newInstance()
                    .setDuration(150)
                    .scale(giftCountText, 1f)
                    .scale(giftCountShadowText, 1f)
                    .start()
            }
    }

    fun getGradientColorsByComboCount(context: Context, comboCount: Int): Pair<Int, Int> {
        // Thresholds are checked from highest down, so the first match wins: 73 gives the fifty
        // tier, 7 gives the five tier, and 4 falls to the default colour.
        val colorStart = when {
            comboCount >= 100 -> R.color.stream_gift_combo_hundred_gradient_start_color
            comboCount >= 50 -> R.color.stream_gift_combo_fifty_gradient_start_color
            comboCount >= 10 -> R.color.stream_gift_combo_ten_gradient_start_color
            comboCount >= 5 -> R.color.stream_gift_combo_five_gradient_start_color
            else -> R.color.stream_gift_default_background_color
        }

        // These thresholds must match the ones above so both gradient ends come from the same
        // tier; below 5 both ends are the default colour, giving a flat background.
        val colorEnd = when {
            comboCount >= 100 -> R.color.stream_gift_combo_hundred_gradient_end_color
            comboCount >= 50 -> R.color.stream_gift_combo_fifty_gradient_end_color
            comboCount >= 10 -> R.color.stream_gift_combo_ten_gradient_end_color
            comboCount >= 5 -> R.color.stream_gift_combo_five_gradient_end_color
            else -> R.color.stream_gift_default_background_color
        }

        return context.resources.getColor(colorStart) to context.resources.getColor(colorEnd)
    }

    fun userPlaceBadgeImage(context: Context, place: Int): Drawable? {
        // Places 0, negatives and 4 or more return null, which clears any badge previously shown.
        return if (place !in 1..3)
            null
        else
            context.drawable(
                when (place) {
                    1 -> R.drawable.ic_profile_pic_badge_place_1st
                    2 -> R.drawable.ic_profile_pic_badge_place_2nd
                    else -> R.drawable.ic_profile_pic_badge_place_3rd
                }
            )
    }

    /**
     * stream_user_top_*_colors
     */
    fun userBorderColorsOfPlace(context: Context, place: Int): IntArray {
        // A one-element transparent array keeps the ring's colour input non-empty for places off
        // the podium.
        return if (place !in 1..3) {
            intArrayOf(Color.TRANSPARENT)
        } else {
            val colorsRes = when (place) {
                1 -> R.array.stream_user_top_first_colors
                2 -> R.array.stream_user_top_second_colors
                else -> R.array.stream_user_top_third_colors
            }

            // Each array entry is read as a colour, and any entry that cannot be read as one
            // becomes transparent. The values are copied into an IntArray before recycle, because
            // a TypedArray must not be used after it is recycled.
            context.resources.obtainTypedArray(colorsRes).run typedArray@ {
                (0 until length()).map {
                    getColor(it, Color.TRANSPARENT)
                }.toIntArray().also {
                    recycle()
                }
            }
        }
    }
}
