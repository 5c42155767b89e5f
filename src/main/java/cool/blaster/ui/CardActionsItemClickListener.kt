/*
 * Turns a tap on a card's bottom-sheet menu into the matching action for one card and its owner
 * userId. Each menu entry is identified by the string resource id of its label, and
 * onSheetItemClick switches on that id. Some entries act at once (save, report, edit, removing a
 * hidden card), while others open a confirmation alert whose positive button is wired to a
 * listener holding this object. The host MainActivity supplies permissions, dialogs and fragment
 * navigation. After the chosen branch the sheet is dismissed, except where a branch returns early.
 */
package cool.blaster.ui

import androidx.appcompat.app.AlertDialog
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.api.method.CardRemoveRequest
import cool.blaster.app.AccountManager
import cool.blaster.app.ShareController
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.profile.edit.EditProfileFragment
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import cool.blaster.util.toast

class CardActionsItemClickListener(
    val activity: MainActivity,
    val card: CardData,
    val userId: Long
) : OnBottomSheetItemClickListener {

    /**
     * An itemId that matches no branch does nothing beyond dismissing the sheet, and isChecked is
     * not read here.
     */
    override fun onSheetItemClick(dialog: BottomSheetDialog, itemId: Int, isChecked: Boolean) {
        when (itemId) {
            R.string.actions_block -> {
                val builder = AlertDialog.Builder(activity, R.style.AppAlertDialog).apply {
                    setTitle(R.string.alert_block_title)
                    setMessage(R.string.alert_block_desc)
                    // The listener gets both this object and the sheet, so the block action can
                    // still reach the card, userId and activity once the user confirms.
                    setPositiveButton(R.string.alert_block_btn, BlockPositiveListener(this@CardActionsItemClickListener, dialog))
                    setNeutralButton(R.string.general_cancel, CancelNeutralListener)
                }
                builder.show()
            }
            R.string.actions_save -> {
                if (!activity.isStoragePermission()) {
                    activity.requestStoragePermission(0)
                    return
                }
                ShareController.downloadCard(activity, card)
            }
            R.string.actions_report -> {
                activity.reportDialog(userId, card.id)
            }
            R.string.bff -> {
                val builder = AlertDialog.Builder(activity, R.style.AppAlertDialog).apply {
                    setTitle("Внимание!")
                    setMessage("Вы уверены что хотите перевести пользователя в режим BFF?")
                    setCancelable(true)
                    // A null listener means cancel just closes the alert with no further action.
                    setNeutralButton(R.string.general_cancel, null)
                    setPositiveButton(R.string.bff, BffPositiveListener(this@CardActionsItemClickListener))
                }
                builder.show()
            }
            R.string.silent_ban -> {
                val builder = AlertDialog.Builder(activity, R.style.AppAlertDialog).apply {
                    setTitle("ОПАСНО!!!!")
                    setMessage("" +
                            "ВЫ ЗАБЛОКИРУЕТЕ ЭТОГО ПОЛЬЗОВАТЕЛЯ НАВСЕГДА И МЫ ПОЛУЧИМ ПЛОХУЮ ОЦЕНКУ," +
                            " ВЫ ТОЧНО ЭТОГО ХОТИТЕТ????" +
                            " ДЕЛАЙТЕ ЭТО ТОЛЛЬКО В КРАЙНЕМ СЛУЧАЕ ЭТО УДАР ПО РЕПУТАЦИИ И НАГРУЗКА НА " +
                            "ПОДДЕРЖКУ В СЛУЧАЕ НЕВЕРНОГО БАНА......."
                    )
                    setCancelable(true)
                    setNeutralButton(R.string.general_cancel, null)
                    setPositiveButton(R.string.silent_ban, SilentBanPositiveListener(this@CardActionsItemClickListener))
                }
                builder.show()
            }
            R.string.ban_card -> {
                activity.moderatorReportDialog(userId, card.id)
            }
            R.string.actions_edit_card -> {
                // When the card has no image uri nothing is opened, yet the sheet is still
                // dismissed.
                card.imageUri?.let {
                    activity.addFragment(EditorFragment.newInstancePhotoBio(
                        it,
                        false,
                        EditorFragment.TextInfo(card.id, card.text, card.color, card.order)
                    ))
                }
            }
            R.string.actions_remove_card -> {
                // A visible video card cannot be removed while the account has one or fewer video
                // cards. For example, with a count of 1 the toast shows and the early return
                // leaves the sheet open. Hidden cards skip this check.
                if (!card.hide && card.isVideo()
                    && AccountManager.getVideoCardsCount() <= 1
                ) {
                    toast(R.string.toast_last_video)
                    return
                }
                if (card.hide) {
                    // Hidden cards are removed at once, with no confirmation, and the result is
                    // ignored.
                    CardRemoveRequest(card).executeIgnore()
                } else if (card.isInstagram()) {
                    activity.showDisconnectInstagramDialog(RemoveInstagramCallback(this))
                } else {
                    // The alert is built on the sheet's context rather than the activity, and both
                    // buttons receive the sheet.
                    val builder = AlertDialog.Builder(dialog.context, R.style.AppAlertDialog).apply {
                        setTitle(R.string.alert_remove_card_title)
                        setMessage(R.string.alert_remove_card_desc)
                        setPositiveButton(R.string.alert_remove_card_btn, RemoveCardPositiveListener(this@CardActionsItemClickListener, dialog))
                        setNeutralButton(R.string.general_cancel, RemoveCardNeutralListener(dialog))
                    }
                    builder.show()
                }
            }
            R.string.actions_edit_profile -> {
                activity.addFragment(EditProfileFragment.newInstance())
            }
        }
        // Runs right after any alert is shown, so the sheet closes while the alert is still on
        // screen.
        dialog.dismiss()
    }

}
