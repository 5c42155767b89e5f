/*
 * A post-match screen where the user sends a first message to the matched user, either typed into
 * an input or chosen from a horizontal list of icebreaker suggestions. onViewAvailable wires the
 * insets handling, the input and its send-button tint animators, the icebreaker list and the
 * MotionLayout entry transition, then registers for NotificationCenter events that onDestroyView
 * unregisters. Both send paths go through createDialog, which disables the button, shows a splash
 * and passes the text to MessagesController. The messagesSendDone notification then hides the
 * splash and closes the screen. Icebreakers come from a preferences-backed cache property, with a
 * request filling it when it is empty.
 */
package cool.blaster.ui.match

import android.animation.ObjectAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.IcebreakersResponse
import cool.blaster.api.method.IcebreakersShortRequest
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.app.sendScreenName
import cool.blaster.data.DataModule
import cool.blaster.im.MessagesController
import cool.blaster.ui.match.icebreakers.IcebreakerAdapter
import cool.blaster.ui.match.icebreakers.IcebreakerListItem
import cool.blaster.ui.widget.ImageView
import cool.blaster.ui.widget.Toolbar
import cool.blaster.util.fixHorizontalScrollOnSwipeableScreen
import cool.blaster.util.getKeyboardHeight
import cool.blaster.util.getLongPref
import cool.blaster.util.getStatusBarHeight
import cool.blaster.util.getStringPref
import cool.blaster.util.doOnApplyWindowInsets
import cool.blaster.util.hideKeyboard
import cool.blaster.util.isKeyboardShowed
import cool.blaster.util.logEvent
import cool.blaster.util.putLongPref
import cool.blaster.util.putStringPref
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.toJson

import java.util.concurrent.TimeUnit

class MatchFragment : Fragment(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Trimmed input length seen by the previous afterTextChanged call; tint animations run only
     * when this crosses between zero and non-zero.
     */
    private var lastInputLength = 0

    /**
     * Both animate the tint of the same send-button drawable in opposite directions; the
     * TextWatcher uses them, so they must be assigned before the first text change reaches it.
     */
    private lateinit var fillAnimator: ObjectAnimator
    private lateinit var emptyAnimator: ObjectAnimator

    private var icebreakersAdapter: IcebreakerAdapter? = null

    /**
     * Read on first use from the arguments written by newInstance; a missing "user_id" key yields
     * 0.
     */
    private val userId by lazy { requireArguments().getLong("user_id") }

    override val swipeType: SwipeType
        get() = SwipeType.TOP_BOTTOM

    override fun contentResId(): Int {
        return R.layout.fragment_match
    }

    override fun onDestroy() {
        hideKeyboard(this)
        super.onDestroy()
    }

    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<MotionLayout>(R.id.matchLayout)?.run {
            // Top padding adds the status bar height and bottom padding adds the keyboard height,
            // keeping the input above the keyboard. While the keyboard is shown, the title and
            // description become INVISIBLE and keep their space, but the list becomes GONE and
            // frees its space.
            doOnApplyWindowInsets { _, padding ->
                val insets = this
                requireView().findViewById<MotionLayout>(R.id.matchLayout).run {
                    setPadding(paddingLeft, padding.top + insets.getStatusBarHeight(), paddingRight, paddingBottom)
                }
                requireView().findViewById<MotionLayout>(R.id.matchLayout)?.run {
                    setPadding(paddingLeft, paddingTop, paddingRight, padding.bottom + insets.getKeyboardHeight())
                }
                requireView().findViewById<TextView>(R.id.title).visibility = if (insets.isKeyboardShowed()) View.INVISIBLE else View.VISIBLE
                requireView().findViewById<TextView>(R.id.descriptionText).visibility = if (insets.isKeyboardShowed()) View.INVISIBLE else View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.icebreakersRecyclerView).visibility = if (insets.isKeyboardShowed()) View.GONE else View.VISIBLE
            }
        }

        requireView().findViewById<TextView>(R.id.title).setText(R.string.match_title)
        requireView().findViewById<TextView>(R.id.descriptionText).text = getString(R.string.match_description, requireArguments().getString("name"))

        requireView().findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(Color.TRANSPARENT)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationClickListener {
            finish()
        }

        requireView().findViewById<ImageView>(R.id.createDialogBtn).setOnClickListenerWithLock {
            // Whitespace-only input trims to empty and is ignored; the logged size is the UTF-8
            // byte count, so "привет" logs 12, not 6.
            val message = requireView().findViewById<EditText>(R.id.messageInput).text.toString().trim()
            if (message.isNotEmpty()) {
                logEvent("feed_match_message_send", "size", message.toByteArray().size)
                createDialog(message)
            }
        }

        // Captured by the watcher below, so "feed_match_message" is logged once per view creation.
        var firstInput = false

        requireView().findViewById<EditText>(R.id.messageInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(inputText: Editable?) {

                if (!firstInput) {
                    logEvent("feed_match_message")
                    firstInput = true
                }

                val length = inputText.toString().trim().length

                // Typing "a" into an empty field goes 0 to 1: emptyAnimator is ended at its final
                // value before fillAnimator starts, so the two never run at once. Typing only
                // spaces keeps the trimmed length at 0 and triggers nothing.
                if (lastInputLength == 0 && length > 0) {
                    emptyAnimator.end()
                    fillAnimator.start()
                } else if (lastInputLength > 0 && length == 0) {
                    fillAnimator.end()
                    emptyAnimator.start()
                }
                lastInputLength = length
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Starts at the same gray that fillAnimator animates from, so the first animation does not
        // jump.
        requireView().findViewById<ImageView>(R.id.createDialogBtn).imageTintList = ColorStateList.valueOf(getColor(R.color.gray_1941))
        // mutate() gives this view its own drawable state, so the tint change does not reach other
        // users of the same drawable resource.
        fillAnimator = ObjectAnimator.ofArgb(requireView().findViewById<ImageView>(R.id.createDialogBtn).drawable.mutate(), "tint", getColor(R.color.gray_1941), getColor(R.color.chats_bg)).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 200L
        }

        emptyAnimator = ObjectAnimator.ofArgb(requireView().findViewById<ImageView>(R.id.createDialogBtn).drawable.mutate(), "tint", getColor(R.color.chats_bg), getColor(R.color.gray_1941)).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = 200L
        }

        // Tapping an icebreaker sends its title right away, by the same path as a typed message.
        icebreakersAdapter = IcebreakerAdapter {
            createDialog(it.title)
        }

        requireView().findViewById<RecyclerView>(R.id.icebreakersRecyclerView).apply {
            fixHorizontalScrollOnSwipeableScreen()
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            adapter = icebreakersAdapter
        }

        // A cached response is shown at once; otherwise the request result is stored, which also
        // persists it and its timestamp, and then shown. A failed request leaves the list as the
        // layout defines it.
        icebreakersResponseCache?.let {
            showIcebreakers(it)
        } ?: IcebreakersShortRequest().executeUI { response, error ->
            response?.let {
                icebreakersResponseCache = response
                showIcebreakers(response)
            }
        }

        // A stale cache (older than one day) is refreshed in the background. The list on screen is
        // not redrawn; the new items only appear the next time this screen opens.
        // Without a cache the request above is already fetching them, and a second call of the
        // same method would cancel it.
        val lastUpdate = getLongPref(ICEBREAKERS_LAST_UPDATE_KEY)
        if (icebreakersResponseCache != null && System.currentTimeMillis() - lastUpdate > ICEBREAKERS_CACHE_MILLIS) {
            IcebreakersShortRequest().executeUI { response, error ->
                response?.let {
                    icebreakersResponseCache = response
                }
            }
        }

        // Posted so it runs after layout; jumping to the start state before transitioning to the
        // end makes the entry animation play from the beginning.
        requireView().findViewById<MotionLayout>(R.id.matchLayout)?.post {
            requireView().findViewById<MotionLayout>(R.id.matchLayout)?.run {
                transitionToStart()
                setTransition(R.id.match_start_state, R.id.match_end_state)
                transitionToEnd()
            }
        }

        logEvent("feed_match")
        sendScreenName("Match")

        NotificationCenter.run {
            addObserver(this@MatchFragment, NotificationCenter.imEngineRemoveMatch)
            addObserver(this@MatchFragment, NotificationCenter.messagesSendDone)
        }
    }

    private fun showIcebreakers(response: IcebreakersResponse) {
        // Items are sorted by ascending priority, and one title is picked at random for each item,
        // so the wording can differ between openings. random() throws on an empty titles list, so
        // each item needs at least one title.
        icebreakersAdapter?.setItems(response.items.sortedBy {
            it.priority
        }.map {
            IcebreakerListItem(it.titles.random())
        })
        requireView().findViewById<RecyclerView>(R.id.icebreakersRecyclerView)?.visibility = View.VISIBLE
    }

    private fun createDialog(message: String) {
        // Prevents a second send while the first is in progress; messagesSendDone then closes the
        // screen.
        requireView().findViewById<ImageView>(R.id.createDialogBtn).isClickable = false
        showSplash()
        MessagesController.sendMessage(userId, message)
    }

    /**
     * Removes exactly the two observers added in onViewAvailable, so each view creation adds and
     * removes them once.
     */
    override fun onDestroyView() {
        logEvent("feed_match_close")
        icebreakersAdapter = null
        hideKeyboard(requireView().findViewById<EditText>(R.id.messageInput))
        NotificationCenter.run {
            removeObserver(this@MatchFragment, NotificationCenter.imEngineRemoveMatch)
            removeObserver(this@MatchFragment, NotificationCenter.messagesSendDone)
        }
        super.onDestroyView()
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        // Only messagesSendDone is acted on; imEngineRemoveMatch is observed but does nothing here.
        if (id == NotificationCenter.messagesSendDone) {
            hideSplash(true)
            hideKeyboard(requireView().findViewById<EditText>(R.id.messageInput))
            finish()
        }
    }

    companion object {

        private const val ICEBREAKERS_KEY = "icebreakers"
        private const val ICEBREAKERS_LAST_UPDATE_KEY = "icebreakers_last_update"
        /**
         * One day, 86,400,000 ms, measured from the timestamp the cache setter writes.
         */
        private val ICEBREAKERS_CACHE_MILLIS = TimeUnit.DAYS.toMillis(1)

        /**
         * The argument keys must match those read by userId and by the description text.
         */
        fun newInstance(userId: Long, name: String): MatchFragment {
            return MatchFragment().apply { arguments = bundleOf("user_id" to userId, "name" to name) }
        }
    }

    /**
     * The getter returns the backing field when it is set; otherwise it parses the stored JSON on
     * every call without saving the result to the field, and throws if parsing yields null. The
     * setter writes the field, the JSON and the current time, so each successful fetch restarts
     * the one-day window. For example, a fetch at time t makes the staleness check true from t
     * plus 25 hours.
     */
    private var icebreakersResponseCache: IcebreakersResponse? = null
        get() {
            if (field != null) {
                return field
            }
            val json = getStringPref(ICEBREAKERS_KEY)
            return json?.let { DataModule.jsonSerializer.fromJson<IcebreakersResponse>(json, IcebreakersResponse::class.java) ?: error("Error parse json: $json") }
        }
        set(value) {
            field = value

            putStringPref(ICEBREAKERS_KEY, value.toJson())
            putLongPref(ICEBREAKERS_LAST_UPDATE_KEY, System.currentTimeMillis())
        }
}
