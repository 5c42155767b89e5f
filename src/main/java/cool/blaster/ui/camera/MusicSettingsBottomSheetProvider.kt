/*
 * Supplies a music settings sheet whose single click listener branches on the clicked view id.
 * Change music opens the music list sheet. No music clears the current tab's music, turns its
 * microphone back on, updates the loading and title views and closes the duration popup. Any other
 * id is ignored.
 */
package cool.blaster.ui.camera

import android.content.DialogInterface

import cool.blaster.R
import cool.blaster.app.CreateCardController
import cool.blaster.ui.widget.bottom_sheet.MusicSettingsBottomSheet

class MusicSettingsBottomSheetProvider(private val fragment: CreateCardFragment)
    : () -> MusicSettingsBottomSheet {

    override fun invoke(): MusicSettingsBottomSheet {
        return MusicSettingsBottomSheet(
            fragment.context,
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    when (which) {
                        R.id.changeMusicBtn -> {
                            fragment.showMusicListBottomSheet()
                        }
                        R.id.noMusicBtn -> {
                            CreateCardController.getVideoTabState(fragment.currentTabPosition).music =
                                null

                            // The microphone is turned back on for the same tab whose music was
                            // just removed.
                            CreateCardController.setMicrophoneEnabled(
                                fragment.currentTabPosition,
                                true
                            )

                            fragment.hideTrackLoading(false)
                            fragment.updateMusicTitle()

                            // The dismiss listener shows this popup only when a tab has music, so
                            // it is closed here once music is removed. The isShowing check skips a
                            // popup that is not open.
                            if (fragment.maxVideoDurationPopup.isShowing) {
                                fragment.maxVideoDurationPopup.dismiss()
                            }
                        }
                    }
                }
            }
        )
    }
}
