/*
 * Merges items into a stored list: an item equal to one already present replaces it in place, and
 * the others are appended.
 */
package cool.blaster.data.storage

fun <T> Storage<List<T>>.addOrReplace(items: List<T>) {
    val list = (valueOrNull ?: emptyList()).toMutableList()

    items.forEach { item ->
        list.indexOf(item).let {
            if (it!= -1) {
                list[it] = item
            } else {
                list.add(item)
            }
        }
    }

    valueOrNull = list
}
