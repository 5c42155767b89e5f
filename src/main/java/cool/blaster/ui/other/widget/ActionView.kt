/*
 * A fixed-height settings row that shows an icon and a title, filled in through either bind
 * overload, and can spin its icon while purchases are reloaded in the background. The child views
 * are created lazily and added once in the initializer, so the bind calls only change their image
 * and text. The spin-and-toast path first starts an asynchronous purchase reload on the hosting
 * activity, then spins the icon and shows a toast a second later.
 */
package cool.blaster.ui.other.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import cool.blaster.R
import cool.blaster.ui.other.OtherFragment
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.util.activity
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getString
import cool.blaster.util.toast
import kotlinx.coroutines.launch

class ActionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val iconView by lazy { ImageView(context) }
    private val titleView by lazy { TextView(context).apply {
        setTextColor(getColor(R.color.itemTitle))
        setPadding(dp(20),0,0,0)
        textSize = 16.0f
        gravity = Gravity.CENTER_VERTICAL
        // In the layout editor the font resource is not loaded, so the preview falls back to the
        // default typeface.
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
        }
    } }

    init {
        setBackgroundResource(R.drawable.ripple_white_profile)
        horizontal()
        setPadding(dp(15),0, dp(20),0)
        addView(iconView, LayoutParams(dp(32), dp(32), Gravity.CENTER))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun bind(title: String, iconRes: Int) {
        iconView.setImageResource(iconRes)
        titleView.text = title
    }

    /**
     * Resolves the item's string resource and then uses the same path as the plain title-and-icon
     * bind.
     */
    fun bind(action: OtherFragment.ActionItem) =
            bind(getString(action.titleRes), action.iconRes)

    fun rotateIconAndShowToast(){
        // The icon is only at rest with rotation 0; during a spin it is non-zero, so further taps
        // are skipped until the spin ends.
        if (iconView.rotation == 0f) {
            context.activity()?.let { activity ->
                activity.launch(activity.coroutineContext + activity.billingExceptionsHandler) {
                    try {
                        activity.loadPurchases()
                    } catch (e : Throwable) {
                        // restore failures are ignored, the toast is shown anyway
                    }
                }
            }

            iconView.animate()
                    .rotationBy(360f)
                    .setDuration(1_000L)
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .withEndAction {
                        // A full turn leaves rotation at 360, so resetting it to 0 is what lets
                        // the next call pass the check above.
                        iconView.rotation = 0f

            }.start()
            // The one-second delay matches the animation duration, so the toast appears as the
            // spin stops, with the same fixed message whatever the reload returned.
            postDelayed({
                toast(R.string.settings_restore_purchases_empty)
            }, 1_000L)
        }
    }

    /**
     * The parent's height spec is replaced with exactly 52dp, so the row keeps that height
     * whatever its layout parameters ask for.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(dp(52), MeasureSpec.EXACTLY)
        )
    }
}
