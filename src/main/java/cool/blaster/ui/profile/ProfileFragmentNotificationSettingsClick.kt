/*
 * Writes the switch value of the notification settings sheet into the matching AccountManager
 * flag. Ids that match none of the three entries are ignored, and the sheet is never dismissed
 * here.
 */
package cool.blaster.ui.profile

import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener

public class ProfileFragmentNotificationSettingsClick : OnBottomSheetItemClickListener {
  public override fun onSheetItemClick(profileSettingsBottomSheet: BottomSheetDialog, id: Int,
      value: Boolean) {
    when (id) {
      R.string.settings_notif_reactions -> AccountManager.newReactionsNotifications = value
      R.string.settings_notif_chat -> AccountManager.newMessageNotifications = value
      R.string.settings_notif_mutual -> AccountManager.mutualNotification = value
    }
  }
}
