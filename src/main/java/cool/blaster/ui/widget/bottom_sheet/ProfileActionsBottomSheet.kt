/*
 * Shows a bottom sheet of moderation actions on a stream user: mute in chat, kick or block, and
 * report. The caller passes the user, stream id and caster flag through show(user, ...), and the
 * show listener then sets the mute and kick buttons from the user's flags and hides both buttons
 * unless the caster opened the sheet. A mute or kick tap changes the local flag and button state
 * at once and sends a complain or unblock request to AccountManager in GlobalScope on IO, so the
 * UI never waits for the server. Reports go through a popup whose chosen reason ends in
 * onStreamReportReasonChoosed.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.LayoutInflater
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import cool.blaster.R
import cool.blaster.app.R as AppR
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.ui.widget.ProfileActionItemView
import cool.blaster.util.activity
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.loge
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toast
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

internal class ProfileActionsBottomSheet(context: Context) : BottomSheetDialog(context, R.style.BottomSheet) {
    /**
     * Stays null until show(user, ...) or a direct set, and every click handler does nothing while
     * it is null.
     */
    internal var user: UserData? = null

    private var streamId: Long = 0
    private var isOpenedByCaster: Boolean = false
    private var isComplainOnCaster: Boolean = false

    init {
        checkHardwareAcceleration(this)

        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_profile_actions, null, false))

        findViewById<ProfileActionItemView>(AppR.id.muteBtn)!!.setOnClickListenerWithLock {
            user?.run {
                findViewById<ProfileActionItemView>(AppR.id.muteBtn)!!.isActive = !findViewById<ProfileActionItemView>(AppR.id.muteBtn)!!.isActive
                // A null flag becomes false, so the first tap then mutes. The new value picks the
                // request: true after the toggle means unmute (unblock 1002), false means mute
                // (block 1002).
                user?.canChatInStreams = user?.canChatInStreams?.not() ?: false

                // Reason code 1002 is used for muting in stream chat
                if (user?.canChatInStreams == true) {
                    unblock(id, 1002)
                    context.activity()?.showSuccessNotification(R.string.notif_mute_user_cancel)
                } else {
                    block(id, 1002)
                    context.activity()?.showSuccessNotification(R.string.notif_mute_user_done)
                }
            }
        }

        findViewById<ProfileActionItemView>(AppR.id.kickBtn)!!.setOnClickListenerWithLock {
            user?.let { user ->
                if (!user.kickedOut) {
                    // Runs only when the user is not yet kicked. The callback sets kickedOut
                    // whether the user was blocked or only kicked, so the next tap takes the else
                    // branch.
                    KickStreamUserBottomSheet(context).show { isBlock ->
                        // Reason code 1000 blocks the user, 1001 only kicks them out
                        if (isBlock) {
                            // Only the block choice marks the user as blocked, while both choices
                            // mark them as kicked out.
                            user.blocked = true
                            block(user.id, 1000)
                            context.activity()?.showSuccessNotification(R.string.notif_block_user_done)
                        } else {
                            block(user.id, 1001)
                            context.activity()?.showSuccessNotification(R.string.notif_kick_out_user_done)
                        }

                        user.kickedOut = true
                        findViewById<ProfileActionItemView>(AppR.id.kickBtn)!!.isActive = !findViewById<ProfileActionItemView>(AppR.id.kickBtn)!!.isActive
                    }
                } else {
                    // Undoing sends unblock with type 1001, clears kickedOut and flips the button
                    // back.
                    unblock(user.id, 1001)
                    user.kickedOut = false
                    findViewById<ProfileActionItemView>(AppR.id.kickBtn)!!.isActive = !findViewById<ProfileActionItemView>(AppR.id.kickBtn)!!.isActive
                    context.activity()?.showSuccessNotification(R.string.notif_kick_out_user_cancel)
                }
            }
        }

        findViewById<ProfileActionItemView>(AppR.id.complainBtn)!!.setOnClickListenerWithLock {
            // The third argument is true when someone other than the caster opened the sheet, and
            // user?.id may be null.
            context.activity()?.showStreamReportPopup(
                user?.id,
                streamId,
                !isOpenedByCaster,
                ::onStreamReportReasonChoosed
            )
        }

        // Runs on each show, so the buttons reflect the user and flags set just before show(). The
        // kick button is active while the user is not kicked out, and a null user makes both
        // buttons inactive.
        setOnShowListener {
            findViewById<ProfileActionItemView>(AppR.id.muteBtn)?.isActive = user?.canChatInStreams ?: false
            findViewById<ProfileActionItemView>(AppR.id.kickBtn)?.isActive = user?.kickedOut == false

            findViewById<ProfileActionItemView>(AppR.id.muteBtn)?.isVisible = isOpenedByCaster
            findViewById<ProfileActionItemView>(AppR.id.kickBtn)?.isVisible = isOpenedByCaster
        }
    }

    private fun onStreamReportReasonChoosed(reasonId: Int) {
        // Any complain error is swallowed by catch. The notification and dismiss run at once,
        // without waiting for the request.
        GlobalScope.launch {
            AccountManager
                .complain(user?.id, streamId = streamId, reason = reasonId)
                .catch { }
                .collect()
        }

        context.activity()?.showReportNotification()
        dismiss()
    }

    private fun block(userId: Long, reason: Int) {
        // The stream id goes with the request only when the caster opened the sheet; otherwise it
        // is null.
        GlobalScope.launch(Dispatchers.IO + exceptionsHandler) {
            AccountManager
                .complain(userId, streamId = if (isOpenedByCaster) streamId else null, reason = reason)
                .collect()
        }
    }

    private fun unblock(userId: Long, reason: Int) {
        GlobalScope.launch(Dispatchers.IO + exceptionsHandler) {
            AccountManager
                .unblock(userId, sourceId = if (isOpenedByCaster) streamId else null, type = reason)
                .collect()
        }
    }

    /**
     * Property initializers run in declaration order, so this is set after the init block. It is
     * still ready before any click can start block or unblock. It logs the failure and shows a
     * generic error toast.
     */
    private val exceptionsHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            this@ProfileActionsBottomSheet.loge("ProfileActionsBottomSheet", "Error", exception)
            toast(R.string.toast_error_internal)
        }
    }

    /**
     * Stores the state that the show listener and click handlers read, then shows the sheet.
     * Calling plain show() instead keeps the previous values.
     */
    fun show(user: UserData, streamId: Long, isOpenedByCaster: Boolean, isComplainOnCaster: Boolean) {
        this.user = user
        this.streamId = streamId
        this.isOpenedByCaster = isOpenedByCaster
        this.isComplainOnCaster = isComplainOnCaster

        show()
    }
}
