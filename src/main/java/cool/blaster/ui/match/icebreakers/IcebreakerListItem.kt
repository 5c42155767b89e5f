/*
 * Holds the one title text that each icebreaker row shows.
 */
package cool.blaster.ui.match.icebreakers

data class IcebreakerListItem(val title: String)
