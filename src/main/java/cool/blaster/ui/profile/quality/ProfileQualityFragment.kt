/*
 * Fills the quality screen once its view is available. It pads the root below the status bar and
 * wires the toolbar to close the fragment. It maps the stored quality level to a star count and a
 * colored label. It inflates one row per fixed tip. The level is read once here, so the screen
 * shows the value from when it opened. Tips carrying an action get a button layout whose click
 * opens the fragment for that action.
 */
package cool.blaster.ui.profile.quality

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import com.facebook.drawee.view.SimpleDraweeView
import cool.blaster.R
import cool.blaster.api.data.ProfileQualityItem
import cool.blaster.app.AccountManager
import cool.blaster.app.Fragment
import cool.blaster.app.ProfileQuality
import cool.blaster.ui.widget.AppToolbar
import cool.blaster.ui.widget.BlasterRatingBar
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.inflate
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight

/**
 * The profile quality score as stars and a level, with tips on how to raise it.
 */
class ProfileQualityFragment : Fragment() {

    override val swipeType: Fragment.SwipeType
        get() = Fragment.SwipeType.LEFT

    override fun contentResId(): Int = R.layout.fragment_profile_quality

    /**
     * There are three fixed tips, each a string resource plus an icon path. Only the third carries
     * an action, so only it gets the button layout.
     */
    private val tips = listOf(
        ProfileQualityItem(R.string.profile_tip_quality_idea_1, "/images/tips/quality_tip_1.png"),
        ProfileQualityItem(R.string.profile_tip_quality_idea_3, "/images/tips/quality_tip_2.png"),
        ProfileQualityItem(R.string.profile_tip_quality_idea_4, "/images/tips/quality_tip_3.png", action = IDEAS)
    )

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        // The top becomes initialPadding.top plus the status bar height, e.g. 8 + 24 = 32. The
        // other sides are untouched.
        view.doOnApplyWindowInsets { _, initialPadding ->
            view.updatePadding(top = initialPadding.top + statusBarHeight)
        }
        view.findViewById<AppToolbar>(R.id.toolbar).apply {
            setTitle(getString(R.string.profile_tip_quality))
            onNavigationClicks = { finish() }
        }

        // Stars follow the level order: LOWEST fills one star, TOP all five; an unknown level
        // fills none.
        val level = AccountManager.getProfileQualityLevel()
        view.findViewById<BlasterRatingBar>(R.id.ratingBar).apply {
            // numStars follows the enum size, so adding a level adds a star. invalidate redraws
            // after both values change.
            numStars = ProfileQuality.values().size
            rating = level?.let { it.ordinal + 1 } ?: 0
            invalidate()
        }
        view.findViewById<TextView>(R.id.qualityLevel).apply {
            // The when lists every constant plus null. A new level will not compile until it gets
            // a label and a color here.
            val (text, color) = when (level) {
                ProfileQuality.LOWEST -> R.string.profile_tip_quality_1 to R.color.red7
                ProfileQuality.LOW -> R.string.profile_tip_quality_2 to R.color.orange3
                ProfileQuality.BASIC -> R.string.profile_tip_quality_3 to R.color.itemSubtitle
                ProfileQuality.GOOD -> R.string.profile_tip_quality_4 to R.color.green
                ProfileQuality.TOP -> R.string.profile_tip_quality_5 to R.color.orange4
                null -> R.string.profile_tip_quality_unknown to R.color.itemSubtitle
            }
            setText(text)
            setTextColor(getColor(color))
        }

        // Items with an action get the button row; the button opens the screen of that action.
        val tipsLayout = view.findViewById<LinearLayout>(R.id.tipsLayout)
        tips.forEach { item ->
            val row = tipsLayout.inflate(if (item.action != null) R.layout.profile_quality_btn else R.layout.profile_quality_item)
            row.findViewById<SimpleDraweeView>(R.id.icon).setImageURI(item.iconUrl)
            row.findViewById<TextView>(R.id.title).setText(item.title)
            row.findViewById<TextView>(R.id.description).apply {
                // A description of 0 means none: the view is hidden and its text is left unset.
                isVisible = item.description != 0
                if (item.description != 0) setText(item.description)
            }
            // The lookup is nullable, so only rows whose layout contains actionBtn enter this
            // block.
            row.findViewById<Button?>(R.id.actionBtn)?.apply {
                setText(R.string.camera_ideas)
                // If byAction gives null for the action, the click opens nothing.
                setOnClickListenerWithLock { byAction(item.action)?.let { addFragment(it) } }
            }
            // Rows are appended in list order, after any children tipsLayout already holds.
            tipsLayout.addView(row)
        }
    }
}
