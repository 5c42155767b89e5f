/*
 * A fixed-height, non-clickable row that shows a gray logo and a line of build information. The
 * title text is built once, when the lazy title view is first created during initialization, from
 * a string resource filled with literal version and build values, the signed-in user's id and, for
 * some roles, the role itself. Because it is never rebuilt, later sign-in or role changes do not
 * reach an existing view.
 */
package cool.blaster.ui.other.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import cool.blaster.R
import cool.blaster.app.AccountManager
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getString

class BlasterView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : cool.blaster.ui.widget.LinearLayout(context, attrs, defStyleAttr) {
    private val iconView by lazy { ImageView(context).apply {
        setImageResource(R.drawable.ic_other_logo_gray)
    } }
    private val titleView by lazy { TextView(context).apply {
        setTextColor(getColor(R.color.itemTitle))
        if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
        }
        setTextColor(getColor(R.color.itemSubtitle))
        setPadding(dp(20),0,0,0)
        textSize = 16.0f
        gravity = Gravity.CENTER_VERTICAL

        // With no authorized account, both the id and the role part become empty strings.
        val user = AccountManager.takeIf { it.isAuthorized() }?.user
        val userId = user?.id?.toString() ?: ""
        val roleText = user
                ?.run { if (isModerator() || isBlockStreams() || isBroadcaster() || isSupervisor() || isExaminator()) " $role" else "" } ?: ""
        // For a moderator with id 42, the text is the formatted resource with "42" in it, followed
        // by a space and that user's role.
        text = getString(R.string.settings_info_version_build,
                "2.2.1",
                128,
                userId) + roleText
    } }

    init {
        setBackgroundColor(getColor(R.color.gray_3))
        horizontal()
        setPadding(dp(15),0, dp(20),0)
        addView(iconView, LayoutParams(dp(32), dp(32), Gravity.CENTER))
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    /**
     * The height is forced to exactly 52dp, matching the other settings rows.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(dp(52), MeasureSpec.EXACTLY)


        )
    }
}
