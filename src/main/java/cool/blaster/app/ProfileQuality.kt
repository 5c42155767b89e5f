/*
 * Maps a profile score to a quality tier; LOWEST also takes every negative score.
 */
package cool.blaster.app

enum class ProfileQuality(val qualityRange: IntRange) {
    LOWEST(IntRange(Int.MIN_VALUE, 20)),
    LOW(IntRange(21, 45)),
    BASIC(IntRange(46, 59)),
    GOOD(IntRange(60, 89)),
    TOP(IntRange(90, 100))
}
