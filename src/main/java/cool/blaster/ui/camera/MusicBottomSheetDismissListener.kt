/*
 * Runs when the music list sheet closes. It applies the current tab's stored music to the
 * fragment. Then, outside the interview tab and only when music is set, it shows either the
 * disable-music sheet or a popup with the maximum video length.
 */
package cool.blaster.ui.camera

import android.content.DialogInterface

import cool.blaster.app.CreateCardController
import cool.blaster.ui.widget.bottom_sheet.MusicListBottomSheet

class MusicBottomSheetDismissListener(
    private val sheet: MusicListBottomSheet,
    private val fragment: CreateCardFragment
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface) {
        val controller = CreateCardController

        val videoState = controller.getVideoTabState(fragment.currentTabPosition)
        fragment.setMusic(videoState.music)

        // The disable-music sheet wins only when the sheet had no sound before it opened and that
        // sheet is not already showing. If sound was there before, or the sheet is already up,
        // control falls to the duration-popup branch.
        if (fragment.currentTabPosition != CreateCardFragment.TAB_INTERVIEW && videoState.hasMusic()
            && !sheet.hadSoundBeforeOpen && !fragment.disableMusicBottomSheet.isShowing
        ) {
            fragment.disableMusicBottomSheet.show(fragment.currentTabPosition)
        } else if (fragment.currentTabPosition != CreateCardFragment.TAB_INTERVIEW && videoState.hasMusic()) {
            // -1 means there is no duration limit to show
            val maxVideoDurationWithMusic = controller.getMaxVideoDurationWithMusic(sheet.openedFrom)
            if (maxVideoDurationWithMusic != -1) {
                fragment.showMaxVideoDurationPopup(maxVideoDurationWithMusic)
            }
        }
    }
}
