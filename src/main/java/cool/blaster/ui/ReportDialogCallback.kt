/*
 * Handles a pick in the report bottom sheet. It maps the chosen reason's title to a numeric reason
 * code, sends the complaint in the background, shows the report notification and closes the sheet.
 */
package cool.blaster.ui

import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class ReportDialogCallback(
    private val activity: MainActivity,
    private val userId: Long,
    private val cardId: Long,
    private val dialogId: Long,
) : OnBottomSheetItemClickListener {
    override fun onSheetItemClick(
        dialog: BottomSheetDialog,
        @StringRes titleResId: Int,
        isNegative: Boolean,
    ) {
        // Any other title resource falls back to reason code 1.
        val reason = when (titleResId) {
            R.string.report_reason_10 -> 10
            R.string.report_reason_20 -> 20
            R.string.report_reason_30 -> 30
            R.string.report_reason_40 -> 40
            R.string.report_reason_50 -> 50
            else -> 1
        }
        // The activity's lifecycle scope cancels the request if the activity is destroyed; catch
        // swallows errors, and collect() starts the flow.
        activity.lifecycleScope.launch {
            AccountManager.complain(
                userId = userId,
                cardId = cardId,
                dialogId = dialogId,
                reason = reason
            ).catch { }.collect()
        }
        // Showing the notification and dismissing the sheet do not wait for the complaint to
        // finish.
        activity.showReportNotification()
        dialog.dismiss()
    }
}
