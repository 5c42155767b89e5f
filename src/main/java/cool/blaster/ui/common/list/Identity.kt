/*
 * Gives list items an id that BaseItemDiffCallback compares to match items.
 */
package cool.blaster.ui.common.list

interface Identity {
    val id: Any?
}
