/*
 * Holds a first-launch preference key, a phrase index and lazily loaded match phrases.
 */
package cool.blaster.app

object Constants {

    const val FIRST_LAUNCH_AFTER_1_3_4 = "first_launch_after_1_3_4"
    const val FIRST_MUTUAL_PHRASE_INDEX = 15

    val matchPhrases by lazy { Application.context!!.resources.getStringArray(R.array.match_phrases) }
}
