/*
 * Builds the confirmation dialog shown when closing the card preview. Cancel only dismisses it.
 * Reshoot throws away the recorded parts, re-seeks the music and refreshes the current tab. Exit
 * clears all create-card state and finishes the fragment. The listeners hold the fragment, so each
 * click acts on the fragment's state at click time, not at build time.
 */
package cool.blaster.ui.camera

import android.app.AlertDialog
import android.content.DialogInterface

import cool.blaster.R
import cool.blaster.app.CreateCardController
import cool.blaster.app.InterviewController
import cool.blaster.app.MultipartVideoController

class CloseAlertDialogBuilder(private val fragment: CreateCardFragment) : () -> AlertDialog {
    override fun invoke(): AlertDialog {
        return AlertDialog.Builder(fragment.context, R.style.AppAlertDialog)
            .setMessage(R.string.alert_preview_close)
            .setNegativeButton(R.string.general_cancel, null)
            .setNeutralButton(
                R.string.alert_preview_reshoot,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        with(fragment) {
                            // Only one recording is cleared. Interview parts win, so multipart
                            // parts are kept if both lists are non-empty.
                            if (InterviewController.interview.parts.isNotEmpty()) {
                                InterviewController.clear()
                            } else if (MultipartVideoController.multipartVideo.parts.isNotEmpty()) {
                                MultipartVideoController.clear()
                            }

                            seekToMusic()
                            updateCurrentRecyclerTabState(currentTabPosition, true)
                        }
                    }
                })
            .setPositiveButton(
                R.string.alert_preview_exit,
                object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        // Shared card state is cleared before the fragment finishes, so none of it
                        // outlives the screen.
                        CreateCardController.clearState()
                        fragment.finish()
                    }
                })
            .create()
    }
}
