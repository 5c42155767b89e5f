/*
 * Confirms blocking a user by closing the confirm dialog and the bottom sheet, sending a complaint
 * and showing the block notice.
 */
package cool.blaster.ui

import android.content.DialogInterface
import android.content.DialogInterface.OnClickListener
import androidx.lifecycle.lifecycleScope
import cool.blaster.app.AccountManager
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class BlockPositiveListener(
    private val listener: CardActionsItemClickListener,
    private val dialog: BottomSheetDialog,
) : OnClickListener {
    override fun onClick(di: DialogInterface, p1: Int) {
        di.dismiss()
        dialog.dismiss()
        // The complaint runs in the activity's lifecycle scope, so it stops if the activity is
        // destroyed, and catch swallows its errors.
        listener.activity.lifecycleScope.launch {
            AccountManager.complain(userId = listener.userId, reason = 1000)
                    .catch { }
                .collect()
        }
        // Shown at once, without waiting for the complaint to finish or succeed.
        listener.activity.showUserBlockNotification()
    }
}
