/*
 * Base for list entries; each subclass supplies an integer view type.
 */
package cool.blaster.api.data

abstract class ListItem : Data() {

    abstract fun getItemViewType(): Int

}
