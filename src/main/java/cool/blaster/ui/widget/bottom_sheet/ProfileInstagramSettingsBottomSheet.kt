/*
 * Shows a bottom sheet for a connected Instagram card, where the user can switch whether the
 * nickname is shown and can disconnect the card. Flipping the switch updates the subtitle at once
 * and sends a CardEditRequest. If the request fails, the subtitle and switch are rolled back; if
 * it succeeds, the flag is written into the card's meta and the card goes to
 * AccountManager.replaceCard. Disconnecting first goes through a confirmation dialog on the host
 * activity, then runs a CardRemoveRequest that dismisses the sheet on success. Both requests are
 * kept in fields so the switch can ignore changes while an edit is running.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.api.method.CardEditRequest
import cool.blaster.api.method.CardRemoveRequest
import cool.blaster.api.method.Method
import cool.blaster.app.AccountManager
import cool.blaster.app.R as AppR
import cool.blaster.ui.widget.BoundsBottomSheetBgDrawable
import cool.blaster.util.activity
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.setOnCheckedChangeListenerWithLock
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toast
import com.google.android.material.bottomsheet.BottomSheetDialog

class ProfileInstagramSettingsBottomSheet(context: Context, private val instagramCard: CardData) :
    BottomSheetDialog(context, R.style.BottomSheet) {
    /**
     * Held so that onDetachedFromWindow can cancel a removal still in flight.
     */
    private var disconnectRequest: Method<*>? = null
    /**
     * Latest nickname edit; the switch listener checks it to skip new edits while this one is
     * active.
     */
    private var showNicknameRequest: Method<*>? = null

    init {
        checkHardwareAcceleration(this)
        @Suppress("InflateParams")
        val layout = LayoutInflater.from(context)
            .inflate(R.layout.dialog_profile_instagram_settings, null, false)
        layout.background = BoundsBottomSheetBgDrawable()

        // True shows "@" plus the nickname, or a bare "@" when the nickname is null; false shows
        // the plural media-count text, with a count of 0 when meta is null.
        val updateSubtitle: (Boolean) -> Unit = { showOnCover ->
            layout.findViewById<TextView>(AppR.id.subtitle).text = if (showOnCover) {
                "@${instagramCard.instagramNickname ?: ""}"
            } else {
                layout.resources.getQuantityString(
                    R.plurals.connected_acc_plurals,
                    instagramCard.meta?.mediaCount ?: 0,
                    instagramCard.meta?.mediaCount ?: 0
                )
            }
        }

        // A null meta counts as "nickname hidden" for both the subtitle and the switch.
        updateSubtitle.invoke(instagramCard.meta?.showInstagramNickname ?: false)
        layout.findViewById<SwitchCompat>(AppR.id.showNicknameSwitch).run {
            isChecked = instagramCard.meta?.showInstagramNickname ?: false
            setOnCheckedChangeListenerWithLock { _, isChecked ->
                if (showNicknameRequest?.isActive() != true) {
                    // The switch stays unclickable until the response arrives, so only one edit is
                    // in flight at a time.
                    layout.findViewById<SwitchCompat>(AppR.id.showNicknameSwitch).isClickable = false
                    updateSubtitle.invoke(isChecked)
                    CardEditRequest(instagramCard.id, CardEditRequest.Params(showInstagramNickname = isChecked)).also {
                        it.executeUI { _, error ->
                            layout.findViewById<SwitchCompat>(AppR.id.showNicknameSwitch).isClickable = true
                            if (error != null) {
                                // Rollback puts back the previous subtitle and flips the switch
                                // back to its old state.
                                updateSubtitle.invoke(!isChecked)
                                layout.findViewById<SwitchCompat>(AppR.id.showNicknameSwitch).toggle()
                                // A 503, for example, gives the unknown-error toast, while a 400
                                // gives the internal-error toast.
                                if (error.httpCode >= 500) {
                                    toast(R.string.toast_error_unknown)
                                } else {
                                    toast(R.string.toast_error_internal)
                                }
                            } else {
                                // When meta is null the flag is not stored, but the card is still
                                // passed to replaceCard.
                                instagramCard.meta?.showInstagramNickname = isChecked
                                AccountManager.replaceCard(instagramCard)
                            }
                        }
                    }.also {
                        showNicknameRequest = it
                    }
                }
            }
        }

        layout.findViewById<AppCompatButton>(AppR.id.disconnectButton).setOnClickListenerWithLock {
            // The removal starts only from the confirmation callback; if the context resolves to
            // no activity, the tap does nothing.
            context.activity()?.showDisconnectInstagramDialog {
                // The button is disabled and the spinner shown during the request; both are
                // restored in the callback whatever the outcome.
                layout.findViewById<AppCompatButton>(AppR.id.disconnectButton).isEnabled = false
                layout.findViewById<ProgressBar>(AppR.id.disconnectProgress).visibility = View.VISIBLE
                CardRemoveRequest(instagramCard, false).also {
                    it.executeUI { _, error ->
                        layout.findViewById<AppCompatButton>(AppR.id.disconnectButton).isEnabled = true
                        layout.findViewById<ProgressBar>(AppR.id.disconnectProgress).visibility = View.GONE
                        if (error == null) {
                            dismiss()
                        } else {
                            if (error.httpCode >= 500) {
                                toast(R.string.toast_error_unknown)
                            } else {
                                toast(R.string.toast_error_internal)
                            }
                        }
                    }
                }.also {
                    disconnectRequest = it
                }
            }
        }

        layout.findViewById<AppCompatButton>(AppR.id.gotItBtn).setOnClickListenerWithLock {
            dismiss()
        }
        setContentView(layout)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }

    override fun onDetachedFromWindow() {
        // Only the disconnect request is cancelled here.
        disconnectRequest?.cancel()
        super.onDetachedFromWindow()
    }
}
