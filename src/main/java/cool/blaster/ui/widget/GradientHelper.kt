/*
 * Holds fixed tables of two-color pairs and turns a numeric id into either the raw pair or a
 * GradientDrawable built from it. gradients, gradients60 and gradientsIdeas are looked up with
 * 1-based ids, so id 1 reads index 0. gradientsMatchCard is indexed directly from 0.
 */
package cool.blaster.ui.widget

import android.graphics.drawable.GradientDrawable

object GradientHelper {
    /**
     * gradients and gradients60 each hold seven pairs, so valid ids for both are 1 to 7.
     */
    val gradients = arrayOf(
            intArrayOf(0xff3023ae.toInt(), 0xffc86dd7.toInt()),
            intArrayOf(0xff25bb43.toInt(), 0xff03480b.toInt()),
            intArrayOf(0xff3bb8ff.toInt(), 0xff000d6e.toInt()),
            intArrayOf(0xfff7bd23.toInt(), 0xff481503.toInt()),
            intArrayOf(0xffe9f723.toInt(), 0xffa40000.toInt()),
            intArrayOf(0xff23f780.toInt(), 0xff143b4d.toInt()),
            intArrayOf(0xff000aff.toInt(), 0xff810c0c.toInt())
    )
    val gradients60 = arrayOf(
            intArrayOf(0x993023ae.toInt(), 0x99c86dd7.toInt()),
            intArrayOf(0x9925bb43.toInt(), 0x9903480b.toInt()),
            intArrayOf(0x993bb8ff.toInt(), 0x99000d6e.toInt()),
            intArrayOf(0x99f7bd23.toInt(), 0x99481503.toInt()),
            intArrayOf(0x99e9f723.toInt(), 0x99a40000.toInt()),
            intArrayOf(0x9923f780.toInt(), 0x99143b4d.toInt()),
            intArrayOf(0x99000aff.toInt(), 0x99810c0c.toInt())
    )
    /**
     * Holds 24 pairs, so valid ids for getMatchCardGradient are 0 to 23.
     */
    val gradientsMatchCard = arrayOf(
            intArrayOf(-13614175, -15409943), intArrayOf(-15251677, -8134570), intArrayOf(-15597547, -11053344), intArrayOf(-11861245, -2135880), intArrayOf(-11198971, -2055594),
            intArrayOf(-15527791, -10255361), intArrayOf(-36406, -14604588), intArrayOf(-16039612, -8462400), intArrayOf(-6780377, -3276800), intArrayOf(-8582291, -234496),
            intArrayOf(-16697550, -11083665), intArrayOf(-16311223, -3520440), intArrayOf(-11810715, -13683498), intArrayOf(-15589370, -10106594), intArrayOf(-16760918, -2545367),
            intArrayOf(-15716000, -4010287), intArrayOf(-16777216, -10724260), intArrayOf(-16513785, -11119944), intArrayOf(-1141234, -12384505), intArrayOf(-10181722, -16633258),
            intArrayOf(-2202458, -5897983), intArrayOf(-13388586, -16756823), intArrayOf(-14603690, -13464065), intArrayOf(-16697045, -4011448)
    )
    /**
     * Holds eight pairs, so valid ids for getIdeaGradient are 1 to 8.
     */
    val gradientsIdeas = arrayOf(
            intArrayOf(-5755, -20574), intArrayOf(-12594, -26729), intArrayOf(-3145794, -8790912), intArrayOf(-4390975, -8131365), intArrayOf(-4197141, -9055489),
            intArrayOf(-1843457, -4084993), intArrayOf(-8462, -5701), intArrayOf(-985607, -3481877)
    )

    fun getGradientColors(id: Int): IntArray? {
        // Bounds-checked: id 0 or id 8 gives null instead of throwing.
        if (id - 1 >= 0 && id - 1 < gradients.size) {
            return gradients[id - 1]
        }
        return null
    }

    fun getGradientColors60(id: Int): IntArray? {
        if (id - 1 >= 0 && id - 1 < gradients60.size) {
            return gradients60[id - 1]
        }
        return null
    }

    /**
     * Not bounds-checked, so id 0 or id 8 throws ArrayIndexOutOfBoundsException. TL_BR runs from
     * the first color at the top-left to the second at the bottom-right.
     */
    fun getGradient(id: Int): GradientDrawable {
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, gradients[id - 1])
    }

    /**
     * Uses the same 1-based, unchecked lookup as getGradient, but reads gradients60.
     */
    fun getGradient60(id: Int): GradientDrawable {
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, gradients60[id - 1])
    }

    fun getMatchCardGradient(id: Int): GradientDrawable {
        // Takes id as a 0-based index, so id 0 gives the first pair, unlike the other getters.
        // BL_TR runs from the bottom-left to the top-right.
        return GradientDrawable(GradientDrawable.Orientation.BL_TR, gradientsMatchCard[id])
    }

    fun getIdeaGradient(id: Int): GradientDrawable {
        // The first color is at the top and the second at the bottom. Ids outside 1 to 8 throw.
        return GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientsIdeas[id - 1])
    }
}
