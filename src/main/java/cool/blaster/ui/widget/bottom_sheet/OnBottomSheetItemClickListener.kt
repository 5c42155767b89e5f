/*
 * Callback for a tapped bottom-sheet item, giving the sheet, position and a flag.
 */
package cool.blaster.ui.widget.bottom_sheet

fun interface OnBottomSheetItemClickListener {

	fun onSheetItemClick(sheet: BottomSheetDialog, position: Int, bool:Boolean)
}
