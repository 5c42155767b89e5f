/*
 * The banner attaches itself to the activity's decor view on its first show and is reused after
 * that. Each show gives it new text, colour, icon and action. Every public show method leads to
 * the private show, which sets type and onClick, slides the banner down and schedules
 * hideRunnable. hide cancels that runnable and slides the banner up. type serves as the visible
 * flag, and only one banner exists, so a new show replaces the text, action and timer of the
 * current one.
 */
package cool.blaster.ui.widget

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.facebook.drawee.view.SimpleDraweeView
import cool.blaster.R
import cool.blaster.api.data.MessageData
import cool.blaster.app.Fragment
import cool.blaster.domain.entity.InAppNotification
import cool.blaster.ui.MainActivity
import cool.blaster.ui.chat.ChatFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.statusBarHeight

/**
 * The banner that slides in at the top of the activity for a few seconds. A tap runs the
 * banner's action and hides it.
 */
class InAppNotificationView(private val activity: MainActivity) : FrameLayout(activity) {

    /**
     * Every InAppNotification is shown under IN_APP; the other values belong to the dedicated show
     * methods.
     */
    enum class NotificationType {
        SUCCESS, WARNING, NEW_MESSAGE, MESSAGE_SENT, CARD_HIDDEN, IN_APP
    }

    /**
     * The kind of banner on screen, null while hidden.
     */
    var type: NotificationType? = null
        private set

    /**
     * This is replaced on every show and is null when the banner has no action. A tap still hides
     * the banner.
     */
    private var onClick: (() -> Unit)? = null

    private val bannerBackground = GradientDrawable().apply { cornerRadius = dpF(12) }
    private val iconView = SimpleDraweeView(activity)
    private val textView = TextView(activity).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
    }
    /**
     * A single instance, so removeCallbacks can cancel the pending auto-hide.
     */
    private val hideRunnable = Runnable { hide() }

    init {
        visibility = View.GONE
        addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = bannerBackground
            addView(iconView, LinearLayout.LayoutParams(dp(36), dp(36)).apply { rightMargin = dp(12) })
            addView(textView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(8), dp(8), dp(8), 0)
        })
        // The action runs before hide; hide does not clear onClick.
        setOnClickListener {
            onClick?.invoke()
            hide()
        }
    }

    fun showSuccess(@StringRes res: Int) = showSuccess(activity.getString(res))

    fun showSuccess(text: String) = show(NotificationType.SUCCESS, text, SUCCESS_COLOR)

    fun showWarning(@StringRes res: Int) = show(NotificationType.WARNING, activity.getString(res), WARNING_COLOR)

    // The message's dialog opens on tap.
    fun showNewMessage(msg: MessageData) {
        // A generic chat string is used when the message has no text. The dialog opened is
        // userIdDialog, or userId when that is null.
        show(NotificationType.NEW_MESSAGE, msg.text ?: activity.getString(R.string.settings_notif_chat), INFO_COLOR) {
            activity.addFragment(ChatFragment.newInstance(msg.userIdDialog ?: msg.userId))
        }
    }

    // The text is the same one the card itself shows for this reason.
    fun showCardHidden(cardId: Long, reasonId: Int) {
        // Ids 1 to 7 have their own strings; 0 and every other id use rejected_0.
        val text = when (reasonId) {
            1 -> R.string.rejected_1
            2 -> R.string.rejected_2
            3 -> R.string.rejected_3
            4 -> R.string.rejected_4
            5 -> R.string.rejected_5
            6 -> R.string.rejected_6
            7 -> R.string.rejected_7
            else -> R.string.rejected_0
        }
        show(NotificationType.CARD_HIDDEN, activity.getString(text), WARNING_COLOR)
    }

    // The view model's event is nullable; no notification means none is shown.
    fun show(notification: InAppNotification?) {
        // return hide() compiles because hide returns Unit.
        if (notification == null) return hide()
        // A stream start opens that stream; any other banner with an action opens the action's
        // screen.
        val onClick: (() -> Unit)? = when (notification) {
            is InAppNotification.StreamStart -> {
                { activity.addFragment(StreamPagerFragment.newInstance(notification.stream.user.id)) }
            }
            else -> notification.action?.let { action -> { Fragment.byAction(action)?.let { activity.addFragment(it) } } }
        }
        // This when has no else, so every subtype must be listed. A positive balance change gets a
        // plus sign: 50 shows as +50, while -20 keeps its own minus and 0 has no sign.
        val text = when (notification) {
            is InAppNotification.BalanceUpdated -> activity.getString(
                R.string.notif_balance_updated,
                (if (notification.eventAmount.value > 0) "+" else "") + notification.eventAmount.value
            )
            is InAppNotification.Error -> activity.getString(R.string.toast_error_internal)
            is InAppNotification.StreamConnectionWarning -> activity.getString(R.string.toast_error_connection)
            is InAppNotification.StreamStart -> "${notification.title}\n${notification.body}"
            is InAppNotification.StreamUserMute -> activity.getString(R.string.notif_mute_user_done)
            is InAppNotification.StreamShareSuccess -> activity.getString(R.string.notif_stream_shared)
        }
        // Only Error and StreamConnectionWarning use the warning colour; every other notification,
        // balance updates included, uses the info colour.
        val color = if (notification is InAppNotification.Error || notification is InAppNotification.StreamConnectionWarning) WARNING_COLOR else INFO_COLOR
        show(NotificationType.IN_APP, text, color, notification.pictureUrl, onClick)
    }

    fun hide() {
        // The timer is removed even when the banner is already hidden, so a leftover timer cannot
        // fire later.
        removeCallbacks(hideRunnable)
        if (type == null) return
        type = null
        // GONE is set only when the slide ends, and the slide distance includes the status bar
        // padding. A show in between cancels the animation, so this end action does not run.
        animate().translationY(-height.toFloat()).setDuration(200).withEndAction { visibility = View.GONE }.start()
    }

    private fun show(type: NotificationType, text: String, color: Int, pictureUrl: String? = null, onClick: (() -> Unit)? = null) {
        // Added to the window on first use, above every screen.
        if (parent == null) {
            (activity.window.decorView as ViewGroup).addView(this, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        }
        // The padding is applied again on every show, so the banner stays below the status bar.
        setPadding(0, statusBarHeight, 0, 0)
        this.type = type
        this.onClick = onClick
        bannerBackground.setColor(color)
        textView.text = text
        // The icon is hidden when there is no picture. The named show methods pass none; only
        // show(InAppNotification) can pass one.
        iconView.isVisible = pictureUrl != null
        iconView.setImageURI(pictureUrl)

        // The old timer and animation are cancelled first, so back-to-back shows start a full new
        // display time instead of hiding early.
        removeCallbacks(hideRunnable)
        animate().cancel()
        visibility = View.VISIBLE
        // The banner always starts 100dp above, whatever its height, then slides in over 200 ms.
        translationY = -dpF(100)
        animate().translationY(0f).setDuration(200).start()
        postDelayed(hideRunnable, SHOW_DURATION)
    }

    companion object {
        /**
         * In milliseconds, as postDelayed expects.
         */
        private const val SHOW_DURATION = 3000L
        private val SUCCESS_COLOR = Color.parseColor("#E62E7D32")
        private val WARNING_COLOR = Color.parseColor("#E6B71C1C")
        private val INFO_COLOR = Color.parseColor("#E6212121")
    }
}
