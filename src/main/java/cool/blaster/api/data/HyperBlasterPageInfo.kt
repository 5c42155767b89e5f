/*
 * Groups four Int values for one page and has no JSON mapping.
 */
package cool.blaster.api.data

class HyperBlasterPageInfo(
    val title: Int,
    val desc: Int,
    val titleColor: Int,
    val color: Int
)
