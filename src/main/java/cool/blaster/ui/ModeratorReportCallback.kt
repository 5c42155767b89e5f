/*
 * Turns a moderator's report choice into a card-quality reason, asks for confirmation in an alert,
 * and sends SetCardQualityRequest only from its positive button.
 */
package cool.blaster.ui

import androidx.appcompat.app.AlertDialog
import cool.blaster.R
import cool.blaster.api.method.SetCardQualityRequest
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener

internal class ModeratorReportCallback(private val activity: MainActivity, private val userId: Long, private val cardId: Long) :
		OnBottomSheetItemClickListener {

	override fun onSheetItemClick(dialog: BottomSheetDialog, itemResId: Int, checked: Boolean) {
		// Each report_moder_N string maps to reason N, the other reason maps to 0, and any
		// unlisted item maps to 1.
		val reason = when (itemResId) {
			R.string.report_moder_2 -> 2
			R.string.report_moder_3 -> 3
			R.string.report_moder_4 -> 4
			R.string.report_moder_5 -> 5
			R.string.report_moder_6 -> 6
			R.string.report_moder_7 -> 7
			R.string.report_reason_other -> 0
			else -> 1
		}
		AlertDialog.Builder(activity, R.style.AppAlertDialog).run {
			setTitle("ТОЧНО????")
			setMessage("МЫ ОТПРАВИМ ПУШ ЧТО СИСТЕМА ОТКЛОНИЛА ЭТУ КАРТОЧКУ И ПОЛУЧИМ ЕЩЕ ОДИН ПЛОХОЙ ОТЗЫВ В СЛУЧАЕ ВАШЕЙ ОШИБКИ... ОТКЛОНЯЙТЕ ТОЛЬКО РЕАЛЬНО ПЛОХИЕ КАРТОЧКИ... ШКОЛЬНИЦЫ ДОЛЖНЫ ПЕРЕНОСИТЬСЯ В ФИД ДЛЯ ДРУЗЕЙ А НЕ УДАЛЯТЬСЯ!!!!!!!")
			setCancelable(true)
			setNeutralButton(R.string.general_cancel, null)
			// Only this button sends the request, and the success notice appears only when no
			// error comes back.
			setPositiveButton(R.string.ban_card) { _, _ ->
				SetCardQualityRequest(userId, cardId, reason).executeUI { _, error ->
					if (error == null) {
						activity.inAppNotification.showSuccess(R.string.notif_sent_report)
					}
				}
			}
			show()
		}
		// The sheet closes right after the alert is shown, before the user answers; cancelling the
		// alert sends nothing.
		dialog.dismiss()
	}

}
