/*
 * Handles taps in a bottom sheet of developer server actions. The tapped item's string resource id
 * selects a dev request, which runs through executeUI, and the sheet closes afterwards. Each
 * fake-data action has a plain item and a socket item that share one branch and differ only in the
 * Boolean passed to the request. Errors show an internal-error toast.
 */
package cool.blaster.ui.profile

import cool.blaster.R
import cool.blaster.api.method.dev.DropUserRequest
import cool.blaster.api.method.dev.GetFakeDialogRequest
import cool.blaster.api.method.dev.GetFakeMatchRequest
import cool.blaster.api.method.dev.GetFakeMessageRequest
import cool.blaster.api.method.dev.GetFakeReactionRequest
import cool.blaster.ui.widget.bottom_sheet.BottomSheetDialog
import cool.blaster.ui.widget.bottom_sheet.OnBottomSheetItemClickListener
import cool.blaster.util.toast

class DevServerFeaturesClickListener : OnBottomSheetItemClickListener {

    /**
     * Short and long clicks run the same action, because longClick is never read.
     */
    override fun onSheetItemClick(sheet: BottomSheetDialog, id: Int, longClick: Boolean) {

        when (id) {
            R.string.test_drop_account -> {
                // Both outcomes show a toast. Success shows a fixed text asking the user to
                // re-enter the app.
                DropUserRequest().executeUI { _, error ->
                    if (error != null) {
                        toast(R.string.toast_error_internal)
                    } else {
                        toast("Профиль очищен. Перезайди в приложение")
                    }
                }
            }
            R.string.test_sozdat_fake_dialog, R.string.test_sozdat_fake_dialog_soket -> {
                // The flag is true only for the socket item: test_sozdat_fake_dialog_soket gives
                // true and test_sozdat_fake_dialog gives false. Success stays silent.
                GetFakeDialogRequest(id == R.string.test_sozdat_fake_dialog_soket).executeUI { _, error ->
                    error?.let {
                        toast(R.string.toast_error_internal)
                    }
                }
            }
            R.string.test_sozdat_fake_match, R.string.test_sozdat_fake_match_socket -> {
                GetFakeMatchRequest(id == R.string.test_sozdat_fake_match_socket).executeUI { _, error ->
                    error?.let {
                        toast(R.string.toast_error_internal)
                    }
                }
            }
            R.string.test_sozdat_fake_msg, R.string.test_sozdat_fake_msg_socket -> {
                GetFakeMessageRequest(id == R.string.test_sozdat_fake_msg_socket).executeUI { _, error ->
                    error?.let {
                        toast(R.string.toast_error_internal)
                    }
                }
            }
            R.string.test_sozdat_fake_reaction, R.string.test_sozdat_fake_reaction_socket -> {
                GetFakeReactionRequest(id == R.string.test_sozdat_fake_reaction_socket).executeUI { _, error ->
                    error?.let {
                        toast(R.string.toast_error_internal)
                    }
                }
            }
        }

        // Runs for every id, including ids that match no branch, and right after the request
        // starts, before its callback fires.
        sheet.dismiss()
    }

}
