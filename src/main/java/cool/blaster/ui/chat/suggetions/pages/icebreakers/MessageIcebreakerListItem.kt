/*
 * Holds the text of one icebreaker message shown as a suggestion row.
 */
package cool.blaster.ui.chat.suggetions.pages.icebreakers

data class MessageIcebreakerListItem(val msg: String)
