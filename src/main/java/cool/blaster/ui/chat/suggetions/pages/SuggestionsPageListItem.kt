/*
 * Groups the icebreaker items shown together on one suggestions page.
 */
package cool.blaster.ui.chat.suggetions.pages

import cool.blaster.ui.chat.suggetions.pages.icebreakers.MessageIcebreakerListItem

internal data class SuggestionsPageListItem(val icebreakers: List<MessageIcebreakerListItem>)
