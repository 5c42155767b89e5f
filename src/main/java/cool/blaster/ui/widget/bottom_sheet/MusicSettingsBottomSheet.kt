/*
 * Bottom sheet that shows the current track and two linked toggles, music and microphone, for one
 * tab of CreateCardFragment. show stores the tab before calling super.show, so the show listener
 * reads the right tab. That listener fills the subtitle, locks or unlocks the toggles and syncs
 * their look. Both toggles flip one controller flag: the music switch is always drawn as its
 * inverse, so the two switches never show the same state. Every click is passed on to the caller's
 * listener with the clicked view id.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible

import com.google.android.material.bottomsheet.BottomSheetDialog

import cool.blaster.R
import cool.blaster.app.CreateCardController
import cool.blaster.app.InterviewController
import cool.blaster.app.MultipartVideoController
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.widget.BottomSheetBgDrawable
import cool.blaster.ui.widget.ImageView
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.getColor
import cool.blaster.util.getString
import cool.blaster.util.logd
import cool.blaster.util.setOnClickListenerWithLock
import kotlin.math.roundToLong

/**
 * The caller's listener receives this dialog and the clicked view id as its which argument.
 */
@SuppressLint("InflateParams")
class MusicSettingsBottomSheet(
    context: Context,
    private val clickListener: DialogInterface.OnClickListener
) : BottomSheetDialog(context, R.style.BottomSheet), View.OnClickListener {

    /**
     * -1 until show sets it; all reads of this field happen after show.
     */
    private var openedFrom: Int = -1

    private val title: AppCompatTextView
    private val subtitle: AppCompatTextView

    /**
     * Music row; updateMusicVolumeState shows it as on whenever the microphone flag is off.
     */
    private val musicVolumeIcon: ImageView
    private val musicVolumeTitle: TextView
    private val musicVolumeSwitch: SwitchCompat
    private val musicVolumeBtn: View

    /**
     * Microphone row; updateMicrophoneVolumeState shows it as on exactly when the microphone flag
     * is on.
     */
    private val microphoneVolumeIcon: ImageView
    private val microphoneVolumeTitle: TextView
    private val microphoneVolumeSwitch: SwitchCompat
    private val microphoneVolumeBtn: View

    init {
        checkHardwareAcceleration(this)

        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_music_settings, null)
        contentView.background = BottomSheetBgDrawable()

        title = contentView.findViewById(R.id.title)
        subtitle = contentView.findViewById(R.id.subtitle)

        musicVolumeIcon = contentView.findViewById(R.id.musicVolumeIcon)
        musicVolumeTitle = contentView.findViewById(R.id.musicVolumeTitle)
        musicVolumeSwitch = contentView.findViewById(R.id.musicVolumeSwitch)
        musicVolumeBtn = contentView.findViewById(R.id.musicVolumeBtn)

        microphoneVolumeIcon = contentView.findViewById(R.id.microphoneVolumeIcon)
        microphoneVolumeTitle = contentView.findViewById(R.id.microphoneVolumeTitle)
        microphoneVolumeSwitch = contentView.findViewById(R.id.microphoneVolumeSwitch)
        microphoneVolumeBtn = contentView.findViewById(R.id.microphoneVolumeBtn)

        // The two toggle rows use a plain listener, while the two dismissing buttons below use the
        // locking variant.
        musicVolumeBtn.setOnClickListener(this)
        microphoneVolumeBtn.setOnClickListener(this)

        contentView.findViewById<View>(R.id.changeMusicBtn).setOnClickListenerWithLock(this)

        contentView.findViewById<View>(R.id.noMusicBtn).setOnClickListenerWithLock(this)

        setContentView(contentView)

        setOnShowListener {
            logd(msg = "setOnShowListener")

            updateSubtitle()

            // Volume toggles are locked on tab 0 and while recorded parts exist
            if (openedFrom == CreateCardFragment.TAB_INTERVIEW || InterviewController.hasParts() ||
                MultipartVideoController.hasParts()
            ) {
                // Locked rows ignore taps and are drawn at half alpha, but their switch states are
                // still refreshed below.
                musicVolumeBtn.isClickable = false
                microphoneVolumeBtn.isClickable = false

                musicVolumeIcon.alpha = .5f
                musicVolumeTitle.alpha = .5f
                musicVolumeSwitch.alpha = .5f

                microphoneVolumeIcon.alpha = .5f
                microphoneVolumeTitle.alpha = .5f
                microphoneVolumeSwitch.alpha = .5f
            } else {
                musicVolumeBtn.isClickable = true
                microphoneVolumeBtn.isClickable = true

                musicVolumeIcon.alpha = 1f
                musicVolumeTitle.alpha = 1f
                musicVolumeSwitch.alpha = 1f

                microphoneVolumeIcon.alpha = 1f
                microphoneVolumeTitle.alpha = 1f
                microphoneVolumeSwitch.alpha = 1f
            }

            // Switch states are refreshed on every show, since the flag may have changed while the
            // sheet was hidden.
            updateMusicVolumeState()
            updateMicrophoneVolumeState()
        }
    }

    private fun updateSubtitle() {
        // Requires music to be set for this tab; the non-null assertion throws otherwise.
        val musicInfo = CreateCardController.getVideoTabState(openedFrom).music!!
        val isMicrophoneEnabled = CreateCardController.isMicrophoneEnabled(openedFrom)
        title.text = musicInfo.title
        title.isVisible = true
        if (!isMicrophoneEnabled) {
            // The duration is scaled by 1000 and rounded before the check. For example, 29.9996
            // gives 29999.6, which rounds to 30000 and picks the 30-second text. A value of 29.4
            // gives 29400 and falls through to the universal text.
            if ((musicInfo.duration * 1000).roundToLong() >= 30000) {
                subtitle.setText(R.string.music_options_rec_ltd_desc_30sec)
            } else {
                // Only these two tabs set a short-track text. For any other tab the subtitle keeps
                // whatever text it already had.
                when (openedFrom) {
                    CreateCardFragment.TAB_INTERVIEW -> {
                        subtitle.text = getString(
                            R.string.music_options_rec_ltd_desc_universal,
                            musicInfo.duration.toInt()
                        )
                    }
                    CreateCardFragment.TAB_MULTI_VIDEO -> {
                        subtitle.text = getString(
                            R.string.music_options_rec_ltd_desc_universal,
                            musicInfo.duration.toInt()
                        )
                    }
                }
            }
        } else {
            subtitle.setText(R.string.music_options_mic_desc)
        }
    }

    private fun updateMusicVolumeState() {
        val isMicrophoneEnabled = CreateCardController.isMicrophoneEnabled(openedFrom)
        // The music switch is checked exactly when the microphone is off, mirroring the microphone
        // switch set below.
        musicVolumeSwitch.isChecked = !isMicrophoneEnabled
        if (isMicrophoneEnabled) {
            musicVolumeIcon.setImageResource(R.drawable.ic_actions_music_off)
            musicVolumeTitle.setTextColor(getColor(R.color.title))
        } else {
            musicVolumeIcon.setImageResource(R.drawable.ic_actions_music_on)
            musicVolumeTitle.setTextColor(getColor(R.color.colorPrimary))
        }
    }

    private fun updateMicrophoneVolumeState() {
        val isMicrophoneEnabled = CreateCardController.isMicrophoneEnabled(openedFrom)
        microphoneVolumeSwitch.isChecked = isMicrophoneEnabled
        if (isMicrophoneEnabled) {
            microphoneVolumeIcon.setImageResource(R.drawable.ic_actions_mic_on)
            microphoneVolumeTitle.setTextColor(getColor(R.color.colorPrimary))
        } else {
            microphoneVolumeIcon.setImageResource(R.drawable.ic_actions_mic_off)
            microphoneVolumeTitle.setTextColor(getColor(R.color.title))
        }
    }

    fun show(openedFrom: Int) {
        this.openedFrom = openedFrom

        super.show()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.changeMusicBtn -> {
                dismiss()
            }
            // Either row flips the single microphone flag, and the subtitle and both rows are then
            // redrawn from the new value.
            R.id.microphoneVolumeBtn, R.id.musicVolumeBtn -> {
                CreateCardController.setMicrophoneEnabled(
                    openedFrom,
                    !CreateCardController.isMicrophoneEnabled(openedFrom)
                )
                updateSubtitle()
                updateMicrophoneVolumeState()
                updateMusicVolumeState()
            }
            R.id.noMusicBtn -> dismiss()
        }
        // This runs after the local handling for every click, including toggles and after dismiss
        // for the two dismissing buttons, so the caller sees the updated flag.
        clickListener.onClick(this, v.id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked again here as well as in init, after super.onCreate has set the dialog up.
        checkHardwareAcceleration(this)
    }
}
