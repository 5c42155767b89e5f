/*
 * Bottom sheet that switches the microphone off for one tab as it opens and lets the user either
 * turn it back on or carry on with music only. show must receive the tab first, because both
 * buttons and the dismiss listener read openedFrom. When the sheet closes with the microphone
 * still off, the fragment is asked to show the music-limited maximum duration.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

import cool.blaster.R
import cool.blaster.app.CreateCardController
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnClickListenerWithLock

@SuppressLint("InflateParams")
class MusicDisableBottomSheet(fragment: CreateCardFragment) :
    BottomSheetDialog(fragment.context!!, R.style.BottomSheet) {

    /**
     * Stays -1 until show stores the tab; every controller call in this class passes this value.
     */
    private var openedFrom = -1

    init {
        checkHardwareAcceleration(this)

        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_disable_music, null, false)
        contentView.background = BoundsBottomSheetBgDrawable()

        contentView.findViewById<View>(R.id.disable_music).setOnClickListenerWithLock {
            // Turning the microphone back on here means the dismiss listener below finds it
            // enabled and shows no popup.
            CreateCardController.setMicrophoneEnabled(openedFrom, true)
            dismiss()
        }

        contentView.findViewById<View>(R.id.proceed).setOnClickListenerWithLock {
            dismiss()
        }

        // With the microphone still off, the recording length is limited by the music track
        setOnDismissListener {
            if (!CreateCardController.isMicrophoneEnabled(openedFrom)) {
                val videoDuration = CreateCardController.getMaxVideoDurationWithMusic(openedFrom)
                // A value of -1 from the controller is taken as no limit, so no popup is shown.
                if (videoDuration != -1) {
                    fragment.showMaxVideoDurationPopup(videoDuration)
                }
            }
        }

        setContentView(contentView)
    }

    fun show(openedFrom: Int) {
        this.openedFrom = openedFrom

        // The microphone is turned off before the sheet appears; only the disable_music button
        // turns it on again.
        CreateCardController.setMicrophoneEnabled(openedFrom, false)

        super.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }
}
