/*
 * Lists the store's tabs; declaration order sets each tab's page position.
 */
package cool.blaster.ui.store

enum class StoreTab {
    TASKS,
    PRODUCTS;
}
