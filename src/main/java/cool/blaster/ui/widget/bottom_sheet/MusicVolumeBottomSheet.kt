/*
 * Shows a bottom-sheet dialog with two volume sliders, one for the microphone track and one for
 * music, whose values live in static fields on EditorFragment. The caller opens it through
 * show(openedFrom), which stores the tab index the show listener passes to
 * CreateCardController.getVideoTabState to decide which slider is live. Each live slider writes
 * its value to EditorFragment, forwards it to the DefaultLayer.Callback and refreshes its label
 * and icon as it moves. The apply button therefore only dismisses.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import cool.blaster.R
import cool.blaster.app.CreateCardController
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.editor.layer.DefaultLayer
import cool.blaster.ui.widget.AppSeekBar
import cool.blaster.ui.widget.BottomSheetBgDrawable
import cool.blaster.ui.widget.ImageView
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.getColor
import cool.blaster.util.setOnClickListenerWithLock

@SuppressLint("SetTextI18n", "RestrictedApi")
class MusicVolumeBottomSheet(context: Context, callback: DefaultLayer.Callback) :
	BottomSheetDialog(context, R.style.BottomSheet) {

	/**
	 * Tab index for getVideoTabState; it stays -1, or keeps the last value, if the inherited
	 * no-argument show() is used instead of show(Int).
	 */
	private var openedFrom = -1

	private val videoVolumeIcon: ImageView
	private val videoVolumeSeekBar: AppSeekBar
	private val videoVolumeLevel: AppCompatTextView

	private val musicVolumeIcon: ImageView
	private val musicVolumeSeekBar: AppSeekBar
	private val musicVolumeLevel: AppCompatTextView

	init {
		checkHardwareAcceleration(this)
		val content = LayoutInflater.from(context).inflate(R.layout.dialog_music_volume, null)
		content.background = BottomSheetBgDrawable()
		videoVolumeIcon = content.findViewById(R.id.videoVolumeIcon)
		videoVolumeSeekBar = content.findViewById(R.id.videoVolumeSeekBar)
		videoVolumeLevel = content.findViewById(R.id.videoVolumeLevel)

		musicVolumeIcon = content.findViewById(R.id.musicVolumeIcon)
		musicVolumeSeekBar = content.findViewById(R.id.musicVolumeSeekBar)
		musicVolumeLevel = content.findViewById(R.id.musicVolumeLevel)

		// Runs on every showing, so both sliders are re-read from EditorFragment and enabled or
		// disabled from the current tab state, not the state at construction.
		setOnShowListener {
			val state = CreateCardController.getVideoTabState(openedFrom)
			if (state.microphoneEnabled) {
				videoVolumeSeekBar.setValue(EditorFragment.microphoneVolume)
				updateMicState(EditorFragment.microphoneVolume)
				videoVolumeSeekBar.isEnabled = true
				// Each step is applied at once: stored in EditorFragment, sent to the callback and
				// shown in the label; the confirm event is ignored.
				videoVolumeSeekBar.setOnProgressChangeListener(
					object : AppSeekBar.OnProgressChangeListener {
						override fun onProgress(progress: Int) {
							EditorFragment.microphoneVolume = progress
							callback.onVideoVolumeChanged(progress)
							updateMicState(progress)
						}

						override fun onProgressConfirmed(progress: Int) {}
					})
			} else {
				videoVolumeLevel.setText(R.string.preview_vol_none)
				videoVolumeLevel.setTextColor(getColor(R.color.title))
				videoVolumeIcon.setImageResource(R.drawable.ic_actions_mic_off)
				videoVolumeSeekBar.isEnabled = false
			}

			if (state.hasMusic()) {
				musicVolumeSeekBar.setValue(EditorFragment.musicVolume)
				updateMusicState(EditorFragment.musicVolume)
				musicVolumeSeekBar.isEnabled = true
				musicVolumeSeekBar.setOnProgressChangeListener(
					object : AppSeekBar.OnProgressChangeListener {
						override fun onProgress(progress: Int) {
							EditorFragment.musicVolume = progress
							callback.onMusicVolumeChanged(progress)
							updateMusicState(progress)
						}

						override fun onProgressConfirmed(progress: Int) {}
					})
			} else {
				musicVolumeLevel.setText(R.string.preview_vol_none)
				musicVolumeLevel.setTextColor(getColor(R.color.title))
				musicVolumeIcon.setImageResource(R.drawable.ic_actions_music_off)
				musicVolumeSeekBar.isEnabled = false
			}
		}

		content.findViewById<View>(R.id.applyBtn).setOnClickListenerWithLock { dismiss() }

		setContentView(content)
	}

	/**
	 * Shows the number as text and picks color and icon by sign: 0 gives the title color with the
	 * off icon, 35 gives "35" in the primary color with the on icon.
	 */
	private fun updateMusicState(progress: Int) {
		musicVolumeLevel.text = "$progress"
		if (progress > 0) {
			musicVolumeLevel.setTextColor(getColor(R.color.colorPrimary))
			musicVolumeIcon.setImageResource(R.drawable.ic_actions_music_on)
		} else {
			musicVolumeLevel.setTextColor(getColor(R.color.title))
			musicVolumeIcon.setImageResource(R.drawable.ic_actions_music_off)
		}
	}

	/**
	 * Same rule as updateMusicState, applied to the microphone row.
	 */
	private fun updateMicState(progress: Int) {
		videoVolumeLevel.text = "$progress"
		if (progress > 0) {
			videoVolumeLevel.setTextColor(getColor(R.color.colorPrimary))
			videoVolumeIcon.setImageResource(R.drawable.ic_actions_mic_on)
		} else {
			videoVolumeLevel.setTextColor(getColor(R.color.title))
			videoVolumeIcon.setImageResource(R.drawable.ic_actions_mic_off)
		}
	}

	/**
	 * The tab must be stored before super.show() so the show listener, which runs once the dialog
	 * appears, reads this call's value.
	 */
	fun show(openedFrom: Int) {
		this.openedFrom = openedFrom
		super.show()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		checkHardwareAcceleration(this)
	}
}
