/*
 * Shows a list of ideas fetched by a server request and keeps the last response as JSON in string
 * preferences, so a later open can draw the list at once and refresh it in the background.
 * onViewAvailable sets up the toolbar, the list, and a quality button that slides with scrolling.
 * It then shows either the cached items or a spinner, and in both cases calls loadInterviewIdeas.
 * The response handler writes through the ideas setter, which persists the data, and touches the
 * adapter only while the fragment is resumed. Card and quality-icon animations are switched on in
 * onResume and onToggleVisibleFragment when this is the last fragment, and switched off in
 * onPause.
 */
package cool.blaster.ui.ideas.ideas_list

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco

import cool.blaster.R
import cool.blaster.api.data.IdeasResponse
import cool.blaster.api.method.IdeasRequest
import cool.blaster.app.Fragment
import cool.blaster.data.DataModule
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.helpers.IdeasItemDivider
import cool.blaster.ui.profile.quality.ProfileQualityFragment
import cool.blaster.ui.widget.Toolbar
import cool.blaster.util.addFragment
import cool.blaster.util.getFragmentManager
import cool.blaster.util.getStringPref
import cool.blaster.util.logd
import cool.blaster.util.loge
import cool.blaster.util.putStringPref
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toJson
import cool.player.ExoPlayerHelper

class IdeasFragment : cool.blaster.app.Fragment() {
    override val swipeType get() = Fragment.SwipeType.NONE

    /**
     * Returns 0 (no animation) only when the create-card flag is true; missing arguments or a
     * false flag fall through to the non-swipe animation.
     */
    override val enterAnimatorResId: Int get() {
        return if (arguments?.getBoolean(IS_OPENED_FROM_CREATE_CARD_KEY) == true) 0 else R.anim.screen_enter_non_swipe
    }

    override val exitAnimatorResId: Int get() {
        return if (arguments?.getBoolean(IS_OPENED_FROM_CREATE_CARD_KEY) == true) 0 else R.anim.screen_exit_none_swipe
    }

    /**
     * One request object is kept and reused by every loadInterviewIdeas call.
     */
    val ideasRequest = IdeasRequest()
    internal val ideasAdapter = IdeasListAdapter(this)
    /**
     * Reads the in-memory value first and otherwise parses the stored JSON. The parsed result is
     * not written back to the field, so each read while the field is null parses the preference
     * again.
     */
    var ideas: IdeasResponse? = null
        get() {
            if (field != null) {
                return field
            }

            val json = getStringPref(INTERVIEW_IDEAS_KEY)
            // The elvis error turns a null parse result into an exception caught by runCatching,
            // so both bad JSON and a null result end up as null through getOrNull.
            val result = if (json != null) runCatching { DataModule.jsonSerializer.fromJson<IdeasResponse>(json, IdeasResponse::class.java) ?: error("Error parse json: $json") } else null

            return result?.getOrNull()
        }
        set(value) {
            // Every assignment is also written to preferences, which makes the newest server
            // response the cache for the next launch.
            field = value

            putStringPref(INTERVIEW_IDEAS_KEY, value.toJson())
        }

    override fun contentResId(): Int {
        return R.layout.fragment_ideas
    }

    override fun onViewAvailable(v: View, savedInstanceState: Bundle?) {
        // Releases all players as soon as the view is ready, before any list item is bound.
        ExoPlayerHelper.hardReleaseAll()

        requireView().findViewById<Toolbar>(cool.blaster.app.R.id.toolbar).apply {
            setTitle(R.string.ideas_title)
            setGravity(Gravity.CENTER)
            setNavigationIcon(R.drawable.ic_page_close)
            setTitleColorRes(R.color.title)
            optionsIcon.visibility = View.INVISIBLE

            // When opened from card creation, closing re-adds CreateCardFragment unless the
            // fragment manager already holds one; players are released before finish in both
            // cases.
            setNavigationClickListener {
                if (arguments?.getBoolean(IS_OPENED_FROM_CREATE_CARD_KEY, false) == true) {
                    // Reopen card creation only if it is not already in the stack
                    getFragmentManager(this)?.let {
                        if (it.fragments.none { fragment -> fragment is CreateCardFragment }) {
                            addFragment(this, CreateCardFragment.newInstance())
                        }
                    }
                }
                ExoPlayerHelper.hardReleaseAll()
                finish()
            }
        }

        requireView().findViewById<RecyclerView>(cool.blaster.app.R.id.recycler).also {
            it.adapter = ideasAdapter
            it.addItemDecoration(IdeasItemDivider())
        }

        // The button offset adds up scroll deltas and is clamped to 0..height+bottomMargin, then
        // applied as translationY, so the button slides out while scrolling down and back while
        // scrolling up. Example: height 120 and margin 16 give a range of 0..136; dy of 50, 50, 50
        // gives 50, 100, 136; a following dy of -40 gives 96.
        requireView().findViewById<RecyclerView>(cool.blaster.app.R.id.recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            var qualityBtnOffset = 0
            var qualityBtnHeightWithMargin = 0

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Measuring happens on the first scroll because measuredHeight is 0 until layout.
                // The check runs again on each scroll while the stored sum is still 0.
                if (qualityBtnHeightWithMargin == 0 && requireView().findViewById<ConstraintLayout>(cool.blaster.app.R.id.qualityBtn) != null) {
                    val btn: View = requireView().findViewById(cool.blaster.app.R.id.qualityBtn)
                    qualityBtnHeightWithMargin = btn.measuredHeight + (btn.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                }

                qualityBtnOffset += dy
                if (qualityBtnOffset > qualityBtnHeightWithMargin) {
                    qualityBtnOffset = qualityBtnHeightWithMargin
                } else if (qualityBtnOffset < 0) {
                    qualityBtnOffset = 0
                }

                requireView().findViewById<ConstraintLayout?>(cool.blaster.app.R.id.qualityBtn)?.translationY = qualityBtnOffset.toFloat()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
        })

        // Only authorized accounts get the quality button; for everyone else it is hidden. For a
        // paused account a click returns to the main fragment and posts tabTo with 1; otherwise it
        // opens ProfileQualityFragment.
        if (cool.blaster.app.AccountManager.isAuthorized()) {
            requireView().findViewById<ConstraintLayout>(cool.blaster.app.R.id.qualityBtn).setOnClickListenerWithLock {
                if (cool.blaster.app.AccountManager.isPaused) {
                    backToMainFragment()
                    cool.blaster.app.NotificationCenter.postNotificationUI(cool.blaster.app.NotificationCenter.tabTo, 1)
                } else {
                    addFragment(ProfileQualityFragment())
                }
            }
            updateQualityLevel()
        } else {
            requireView().findViewById<ConstraintLayout>(cool.blaster.app.R.id.qualityBtn).visibility = View.GONE
        }

        // Cached ideas are drawn at once and the request still runs to refresh them. Without a
        // cache the spinner stays until the response handler replaces it.
        if (ideas != null) {
            ideasAdapter.setItems(ideas!!)
            showContent()

            loadInterviewIdeas()
        } else {
            showLoading()

            loadInterviewIdeas()
        }
    }

    /**
     * Chooses one of three states: paused account, a known or unknown quality level, or a random
     * tip. The level state is used only when the user has video cards and is either male or has a
     * level of at least GOOD by ProfileQuality ordering.
     */
    private fun updateQualityLevel() {
        if (cool.blaster.app.AccountManager.isPaused) {
            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.setActualImageResource(R.drawable.ic_profile_quality_lowest)
            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityTitle)?.setText(R.string.profile_tip_acc_paused)
            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityTitle)?.setTextColor(getColor(R.color.title))
            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.visibility = View.GONE
            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.visibility = View.GONE
        } else {
            val level = cool.blaster.app.AccountManager.getProfileQualityLevel()
            // && binds tighter than ||, so the null check guards only the level comparison.
            // Example: a non-male user with cards and level BASIC gets the tip branch; a male user
            // with cards and a null level gets the unknown-level branch.
            if (cool.blaster.app.AccountManager.getVideoCardsCount() > 0 && (cool.blaster.app.AccountManager.user.isMale() || level != null && level >= cool.blaster.app.ProfileQuality.GOOD)) {
                requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.visibility = View.VISIBLE
                requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityTitle)?.setText(R.string.profile_tip_quality)

                // A null level shows an auto-playing animated image through a Fresco controller,
                // plus the unknown-quality text with the alert icon hidden.
                if (level == null) {
                    val controller = Fresco.newDraweeControllerBuilder()
                            .setUri(Uri.parse("res:///2131231330"))
                            .setAutoPlayAnimations(true)
                            .build()

                    requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.controller = controller
                    requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setText(R.string.profile_tip_quality_unknown)
                    requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setTextColor(getColor(R.color.itemSubtitle))
                    requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.visibility = View.GONE
                } else {
                    // Each level sets its own icon, text and colour. LOWEST and LOW also show an
                    // alert icon, while BASIC, GOOD and TOP hide it. There is no else branch, so a
                    // value outside these five leaves the views as they were.
                    when (level) {
                        cool.blaster.app.ProfileQuality.LOWEST -> {
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.setActualImageResource(R.drawable.ic_profile_quality_lowest)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setText(R.string.profile_tip_quality_1)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setTextColor(getColor(R.color.red7))
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.visibility = View.VISIBLE
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.setActualImageResource(R.drawable.ic_profile_quality_lowest_alert)
                        }
                        cool.blaster.app.ProfileQuality.LOW -> {
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.setActualImageResource(R.drawable.ic_profile_quality_low)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setText(R.string.profile_tip_quality_2)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setTextColor(getColor(R.color.orange3))
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.visibility = View.VISIBLE
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.setActualImageResource(R.drawable.ic_profile_quality_low_alert)
                        }
                        cool.blaster.app.ProfileQuality.BASIC -> {
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.setActualImageResource(R.drawable.ic_profile_quality_basic)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setText(R.string.profile_tip_quality_3)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setTextColor(getColor(R.color.itemSubtitle))
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.visibility = View.GONE
                        }
                        cool.blaster.app.ProfileQuality.GOOD -> {
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.setActualImageResource(R.drawable.ic_profile_quality_good)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setText(R.string.profile_tip_quality_4)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setTextColor(getColor(R.color.green))
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.visibility = View.GONE
                        }
                        cool.blaster.app.ProfileQuality.TOP -> {
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.setActualImageResource(R.drawable.ic_profile_quality_top)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setText(R.string.profile_tip_quality_5)
                            requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.setTextColor(getColor(R.color.orange4))
                            requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.visibility = View.GONE
                        }
                    }
                }
            } else {
                // One of three tip strings is picked at random on each call, so repeated calls can
                // show different text.
                requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityTitle)?.setText(
                        listOf(
                                R.string.profile_tip_quality_idea_1,
                                R.string.profile_tip_quality_idea_3,
                                R.string.profile_tip_quality_idea_4,
                        ).random())
                requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.setActualImageResource(R.drawable.ic_profile_quality_idea)
                requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityAlertIcon)?.visibility = View.GONE
                requireView().findViewById<TextView?>(cool.blaster.app.R.id.qualityLevel)?.visibility = View.GONE
            }
        }
    }

    /**
     * The three state methods switch only the spinner and the error view; the list itself is never
     * hidden.
     */
    fun showContent() {
        requireView().findViewById<ProgressBar>(cool.blaster.app.R.id.progressBar).visibility = View.GONE
        requireView().findViewById<View>(cool.blaster.app.R.id.itemError).visibility = View.GONE
    }

    fun showError() {
        requireView().findViewById<ProgressBar>(cool.blaster.app.R.id.progressBar).visibility = View.GONE
        requireView().findViewById<View>(cool.blaster.app.R.id.itemError).visibility = View.VISIBLE
    }

    fun showLoading() {
        requireView().findViewById<ProgressBar>(cool.blaster.app.R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<View>(cool.blaster.app.R.id.itemError).visibility = View.GONE
    }

    /**
     * Only the response argument of the callback is used; a null response counts as failure.
     */
    fun loadInterviewIdeas() {
        ideasRequest.executeUI { response, _ ->
            if (response != null) {
                logd(msg = "Ideas were loaded")

                // Assigned through the setter, so the response is persisted even when the fragment
                // is not resumed. In that case the adapter is not refreshed here, and onResume
                // does not re-apply it.
                ideas = response

                if (isResumed) {
                    ideasAdapter.setItems(ideas!!)
                    showContent()
                }
            } else {
                loge(msg = "Can't load ideas")

                // The error view appears only when the list is empty, so a failed refresh keeps
                // showing cached ideas.
                if (isResumed && ideasAdapter.itemCount == 0) {
                    showError()
                }
            }
        }
    }

    /**
     * Players are released before the base class handles back.
     */
    override fun onBackPressed(): Boolean {
        ExoPlayerHelper.hardReleaseAll()

        return super.onBackPressed()
    }

    /**
     * Animations turn on only when toggle is true and this is the last fragment, and turn off
     * whenever toggle is false. If the fragment becomes visible while not last, the current state
     * is left unchanged.
     */
    override fun onToggleVisibleFragment(toggle: Boolean) {
        super.onToggleVisibleFragment(toggle)

        if (isLastFragment() || !toggle) {
            if (toggle && isLastFragment()) {
                ideasAdapter.toggleCardsAnimationState(true)
                requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.toggleAnimationState(true)
            } else {
                ideasAdapter.toggleCardsAnimationState(false)
                requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.toggleAnimationState(false)
            }
        }
    }

    /**
     * On resume, animation follows whether this fragment is the last one, so a fragment covered by
     * another stays still.
     */
    override fun onResume() {
        super.onResume()

        val isLastFragment = isLastFragment()

        ideasAdapter.toggleCardsAnimationState(isLastFragment)
        requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.toggleAnimationState(isLastFragment)
    }

    /**
     * Pausing always stops the card and icon animations, whatever onResume set.
     */
    override fun onPause() {
        super.onPause()

        ideasAdapter.toggleCardsAnimationState(false)
        requireView().findViewById<cool.blaster.ui.widget.SimpleDraweeView?>(cool.blaster.app.R.id.qualityIcon)?.toggleAnimationState(false)
    }

    companion object {
        /**
         * Preference key under which the ideas JSON is cached across launches.
         */
        const val INTERVIEW_IDEAS_KEY = "interview_ideas_key"
        const val IS_OPENED_FROM_CREATE_CARD_KEY = "is_opened_from_create_card"

        /**
         * Stores the create-card flag that drives the enter and exit animations and reopening card
         * creation on close.
         */
        fun newInstance(isOpenedFromCreateCard: Boolean): IdeasFragment {
            return IdeasFragment().apply {
                arguments = Bundle(/* capacity = */ 1).apply {
                    putBoolean(IS_OPENED_FROM_CREATE_CARD_KEY, isOpenedFromCreateCard)
                }
            }
        }
    }
}
