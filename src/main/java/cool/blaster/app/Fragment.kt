/*
 * A base class for the app's screens. It inflates a layout either directly or through
 * AsyncLayoutInflater, then wraps it in a RootFrameLayout with a status-bar overlay and a
 * SwipeBackView, unless the subclass opts out, and plays an enter animation before
 * onFragmentCreated. Both inflate paths pass the unwrapped content to onViewAvailable, then set
 * isInflated, which runs any queued jobs. Navigation goes through the OnFragmentListener taken
 * from the context in onAttach: finish plays a reverse animation and then finishInternal posts
 * removeFragment. getView unwraps the swipe and root layers, so subclasses only ever see their own
 * layout.
 */
package cool.blaster.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment as BaseFragment
import cool.blaster.ui.MainActivity
import cool.blaster.ui.auth.LoginFragment
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.gallery.GalleryFragment
import cool.blaster.ui.gallery.GalleryPickerFragment
import cool.blaster.ui.ideas.ideas_list.IdeasFragment
import cool.blaster.ui.main.MainFragment
import cool.blaster.ui.profile.edit.EditProfileFragment
import cool.blaster.ui.profile.edit.summary.ProfileSummaryFragment
import cool.blaster.ui.profile.quality.ProfileQualityFragment
import cool.blaster.ui.reactions.FeedReactionsFragment
import cool.blaster.ui.store.StoreFragment
import cool.blaster.ui.stream.StreamPagerFragment
import cool.blaster.ui.thirdparty.instagram.AuthInstagramFragment
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.SwipeBackView
import cool.blaster.util.activity
import cool.blaster.util.getString
import cool.blaster.util.hideKeyboard
import cool.blaster.util.postUI
import cool.blaster.util.screenHeight
import cool.blaster.util.screenWidth
import cool.blaster.util.statusBarHeight
import java.util.ArrayDeque
import java.util.HashSet
import kotlin.LazyThreadSafetyMode

/**
 * Все фрагменты приложения extends от Fragment.
 *
 * Методы, даные фрагменту:
 *
 * [onFragmentCreated] -- вызовется после того как фрагмент был полностью отрисован и проинфлейчен.
 * [Fragment.onActivityCreated] <br>
 * [Fragment.addFragment] через [OnFragmentListener] добавляет фрагмент в активити <br>
 * [Fragment.setFragment] через [OnFragmentListener] устанавливает фрагмент в активити <br>
 * [Fragment.toggleStyleStatusBar] Убирает/Добавляет системный статус бар в активнти <br>
 *
 * [Fragment.getContext] Возвращает контекст, если null, возвращяет контекст из активити.
 * (Бывает что фрагмент не привязан к активити а контекст нужен),
 * [Fragment.getColor] цвет из resId <br>
 * [Fragment.getDrawable] елемент Drawable из resId <br>
 *
 * [Fragment.hideSplash] Убирает splash экран <br>
 * [Fragment.showSplash] Показывает splash экран <br>
 * [Fragment.isSplashSowing] показывается ли сплеш сейчас <br>
 *
 * [Fragment.backToMainFragment] Позволяет очистить весь стек фрагментов, оставит только главный фрагмент <br>
 *
 * [Fragment.finish] закрывает фрагмент <br>
 * [Fragment.finishAndParent] закрывает фрагмент и родительский <br>
 *
 * [Fragment.toggleStyleStatusBar] убирает/добавлять статус бар <br>
 *
 */

abstract class Fragment : BaseFragment() {
    /**
     * Maps action strings to screens through byAction; the other constants only name actions.
     */
    companion object {

        //Создаёт фрагмент по действию. Без авторизации возвращает экран входа, для неизвестного действия -- null
        fun byAction(action: String?): Fragment? {
            return when (action) {
                // takeIf runs after newInstance, so the camera fragment is always created; if the
                // user is not authorized it is thrown away and LoginFragment is returned instead.
                CAMERA -> CreateCardFragment.newInstance().takeIf { AccountManager.isAuthorized() }
                    ?: LoginFragment.newInstance()
                INTERVIEW -> CreateCardFragment.newInstance(CreateCardFragment.TAB_INTERVIEW).takeIf { AccountManager.isAuthorized() }
                    ?: LoginFragment.newInstance()
                PROFILE_SUMMARY -> ProfileSummaryFragment.newInstance()
                PROFILE_QUALITY -> ProfileQualityFragment()
                EDIT_PROFILE -> EditProfileFragment.newInstance()
                GALLERY -> GalleryFragment.newInstance(MediaController.VIDEO)
                STORE -> StoreFragment()
                IDEAS -> IdeasFragment.newInstance(false)
                INSTAGRAM_AUTH -> AuthInstagramFragment.newInstance()
                REACTIONS_TO_ME -> FeedReactionsFragment.newInstance(0)
                // An authorized user gets a picker for the first slideshow in
                // CreateCardController, with min/max image counts filled into the description; if
                // there are no slideshows the result is null, the same as for an unknown action.
                SLIDESHOW -> if (!AccountManager.isAuthorized()) LoginFragment.newInstance()
                    else CreateCardController.slideshows.firstOrNull()?.let {
                        GalleryPickerFragment.Builder().setSlideShow(it)
                            .setDescriptionText(getString(R.string.gallery_photos_count_to_pick, it.minImages, it.maxImages)).build()
                    }
                else -> null
            }
        }

        /**
         * FEED, FEED_RECOMMENDED, FEED_FILTERED, CHAT, PROFILE and STREAM have no branch in
         * byAction, so byAction returns null for them.
         */
        const val CAMERA = "camera"
        const val FEED = "feed"
        const val FEED_RECOMMENDED = "feed_recommended"
        const val FEED_FILTERED = "feed_filtered"
        const val SLIDESHOW = "slideshow"
        const val CHAT = "chat"
        const val PROFILE = "profile"
        const val STREAM = "stream"
        const val EDIT_PROFILE = "edit_profile"
        const val PROFILE_SUMMARY: String = "profile_summary"
        const val PROFILE_QUALITY: String = "profile_quality"
        const val IDEAS: String = "ideas"
        const val STORE = "store"
        const val GALLERY = "gallery"
        const val REACTIONS_TO_ME = "reactions_to_me"
        const val INTERVIEW = "interview"
        const val INSTAGRAM_AUTH = "instagram_auth"

        /**
         * In milliseconds; used for both the enter animation in onActivityCreated and the exit
         * animation in finish.
         */
        const val ANIMATION_DURATION = 120L
    }

    /**
     * The setter drains jobsAfterInflate in FIFO order when set to true; a job that submits
     * another job while draining runs it immediately, because the field is already true.
     */
    var isInflated = false
        private set(value) {
            field = value
            if (field) {
                while (!jobsAfterInflate.isEmpty()) {
                    jobsAfterInflate.poll()?.invoke()
                }
            }
        }

    /**
     * Every assignment notifies all listeners, even when the value is unchanged;
     * onToggleVisibleFragment is what filters out repeats.
     */
    var isVisibleFragmentForUser = false
        private set(value) {
            field = value
            onVisibleFragmentForUserListeners.forEach {
                it.onVisibleFragmentForUserChanged(field)
            }
        }
    /**
     * A HashSet, so registering the same listener twice keeps one entry; the notification order is
     * not defined.
     */
    private val onVisibleFragmentForUserListeners = HashSet<OnVisibleFragmentForUserListener>()

    /**
     * The new listener is called at once with the current value, so it does not wait for the next
     * change.
     */
    fun registerOnVisibleFragmentForUserListener(listener: OnVisibleFragmentForUserListener) {
        onVisibleFragmentForUserListeners += listener
        listener.onVisibleFragmentForUserChanged(isVisibleFragmentForUser)
    }

    fun unregisterOnVisibleFragmentForUserListener(listener: OnVisibleFragmentForUserListener) {
        onVisibleFragmentForUserListeners -= listener
    }

    /**
     * Does nothing when the context yields no activity.
     */
    fun toggleStyleStatusBar(isDarkIcons: Boolean) {
        (context.activity)?.toggleStyleStatusBar(isDarkIcons)
    }

    /**
     * Реализуем анимации.
     */
    fun swipeType(): SwipeType {
        return swipeType
    }

    /**
     * NONE skips both wrappers and all animations; LEFT and LEFT_RIGHT animate horizontally, and
     * TOP_BOTTOM animates vertically.
     */
    abstract val swipeType: SwipeType

    open fun changeLastFragment() {}

    /**
     * Возвращяет надуваемый лаяут.
     */
    @LayoutRes
    abstract fun contentResId(): Int

    /**
     * When true, onCreateView returns an empty FrameLayout at once, and onViewAvailable is called
     * from the inflate callback instead of from onViewCreated.
     */
    open val useAsyncInflate = false

    /**
     * Jobs that wait for the content view; only the isInflated setter drains them.
     */
    private val jobsAfterInflate = ArrayDeque<() -> Unit>()
    /**
     * Lets callers touch views without checking the lifecycle: the job runs now if the view is
     * ready, otherwise right after onViewAvailable.
     */
    fun submitJobAfterInflate(job: () -> Unit) {
        if (isInflated) {
            job.invoke()
        } else {
            jobsAfterInflate.add(job)
        }
    }

    /**
     * Created without synchronization on first use in onCreateView, using this fragment's context.
     */
    private val asyncLayoutInflater: AsyncLayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        AsyncLayoutInflater(context)
    }

    /**
     * The request is posted with a delay through postUI, not issued directly.
     */
    fun requestStoragePermission(code: Int) {
        postUI({
            this.activity?.activity?.requestStoragePermission(code)
        }, 64)
    }

    /**
     * Below API 23 permissions are granted at install, so this is true; otherwise the activity is
     * asked, and the result is false when there is no activity.
     */
    fun isStoragePermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || this.activity?.activity?.isStoragePermission() ?: false

    fun isMediaPermission() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || this.activity?.activity?.isMediaPermission() ?: false

    /**
     * A no-op when the fragment has no activity.
     */
    fun requestMediaPermission(requestCode: Int) {
        this.activity?.activity?.requestMediaPermission(requestCode)
    }

    /**
     * State and listeners only change when the value really differs; overrides should call super
     * or listeners stop hearing about changes.
     */
    open fun onToggleVisibleFragment(isShow: Boolean) {
        if (isVisibleFragmentForUser == isShow) {
            return
        }
        isVisibleFragmentForUser = isShow
    }

    /**
     * Never returns null while Application.context is set: it falls back to the activity of
     * Application.context, then the activity of bContext, then Application.context itself. The !!
     * throws if a context it reaches is null.
     */
    override fun getContext(): Context {
        return super.getContext()
            ?: Application.context!!.activity
            ?: Application.bContext!!.activity
                    ?: Application.context!!
    }

    /**
     * On later calls the cached wrapper is returned without inflating again. The framework still
     * calls onViewCreated, so in sync mode onViewAvailable runs again on the same views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        cachedView?.let {
            return it
        }

        // The container is passed only so the async inflater can build layout params; the result
        // is added to frameContainer in the callback.
        val viewCreated = if (useAsyncInflate) {
            val frameContainer = FrameLayout(context)
            asyncLayoutInflater.inflate(
                contentResId(), container, object : AsyncLayoutInflater.OnInflateFinishedListener {
                    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
                        frameContainer.addView(view)
                        onViewAvailable(view, savedInstanceState)
                        isInflated = true
                    }
                })
            frameContainer
        } else {
            // attachToRoot is false because the framework attaches whatever onCreateView returns.
            inflater.inflate(contentResId(), container, false)
        }

        // The outer wrapper is cached, not the raw layout. A saved state means a restore, which
        // skips the enter animation.
        return handleSwipeBackView(viewCreated, savedInstanceState != null).also {
            cachedView = it
        }
    }

    /**
     * Builds SwipeBackView > RootFrameLayout > content; with SwipeType.NONE it only sets the
     * background and returns the content itself.
     */
    private fun handleSwipeBackView(view: View, isRestore: Boolean): View {
        // Content without a background gets white, so the layer under it does not show through.
        if (view.background == null) {
            view.setBackgroundResource(R.color.white)
        }
        if (swipeType() == SwipeType.NONE) {
            return view
        }
        var rootView: android.widget.FrameLayout? = null
        // IgnoreIsFakeBars fragments get no RootFrameLayout, so the SwipeBackView holds the
        // content directly; findContent handles both shapes.
        if (this !is IgnoreIsFakeBars) {
            rootView = RootFrameLayout(context).apply {
                // The content is added first, so it is child 0, which findContent and
                // onViewCreated read back with getChildAt(0).
                addView(view, FrameLayout.LayoutParams(-1, -1, 0, 0, 0, 0))
                val statusView = View(context).apply {
                    setBackgroundColor(Color.parseColor("#30000000"))
                }
                // Added after the content, so the status-bar overlay draws on top of it, pinned to
                // the top with height statusBarHeight.
                addView(statusView, FrameLayout.LayoutParams(-1, statusBarHeight, Gravity.TOP))

                val navView = View(context).apply {
                    setBackgroundColor(Color.BLACK)
                }
            }
        }
        // A swipe-to-close calls finishInternal directly, skipping the reverse animation in
        // finish, because the swipe has already moved the view. Dragging hides the keyboard.
        val swipeBackView = SwipeBackView(context).apply {
            setContent(rootView ?: view, object : SwipeBackView.OnSwipeListener {
                override fun onCloseScreen() {
                    finishInternal()
                }

                override fun onDragging() {
                    this@Fragment.activity?.let {
                        it.hideKeyboard()
                    }
                }
            }, swipeType())
            // The start offset is the full screen width for LEFT and LEFT_RIGHT, and the screen
            // height for TOP_BOTTOM.
            if (swipeType() == SwipeType.LEFT || swipeType() == SwipeType.LEFT_RIGHT) {
                setStartProgress(screenWidth, 0.0F, swipeType())
            } else {
                setStartProgress(screenHeight, 0.0F, swipeType())
            }
            setEndProgress(.0F, 1.0F)

            // A restored screen jumps straight to full progress, which matches onActivityCreated
            // skipping the enter animation when savedInstanceState is non-null.
            if (isRestore) {
                animationProgress = 1.0F
            }
        }
        return swipeBackView
    }

    /**
     * The async path returns early because its callback already calls onViewAvailable; here view
     * is the wrapper from onCreateView, so it is unwrapped first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (useAsyncInflate) {
            return
        }

        //Возвращяем контент фрагмета, а не включитьно с синап бек вю
        var content = findContent(view) ?: view
        //Берём контент из обёртки RootFrameLayout
        if (content is RootFrameLayout) {
            content = content.getChildAt(0)!!
        }
        onViewAvailable(content, savedInstanceState)
        // onViewAvailable runs before isInflated becomes true, so queued jobs see views the
        // subclass has already set up.
        isInflated = true
    }

    /**
     * Если нужно что то сделать вне активити используем эту ф-ю.
     * Например анимации
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // There are three paths: a restore calls onFragmentCreated right away with no animation,
        // NONE posts it, and any other type posts the enter animation and then the call.
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            onFragmentCreated(savedInstanceState)
            return
        }

        if (swipeType() == SwipeType.NONE) {
            postUI {
                onFragmentCreated(savedInstanceState)
            }
            return
        }

        postUI {
            if (this.swipeType() != SwipeType.NONE) {
                // super.getView skips the unwrapping override and returns the SwipeBackView, which
                // handleSwipeBackView always adds when the type is not NONE.
                val view = super.getView() as SwipeBackView
                AnimationController.newInstance()
                    .setInterpolator(AnimationController.defaultInterpolator)
                    .progress(view)
                    .setDuration(ANIMATION_DURATION)
                    .start {
                        view.enableBackground()
                    }
            }
            // Runs right after the animation starts, not when it ends; only enableBackground waits
            // for the end.
            onFragmentCreated(savedInstanceState)
        }
    }

    open fun onBackPressed(): Boolean = true

    open val enterAnimatorResId: Int = 0
    open val exitAnimatorResId: Int = 0

    /**
     *
     * Вызовется когда фрагмент уже созданин и уже готов
     */
    open fun onFragmentCreated(savedInstanceState: Bundle?) {
    }

    /**
     * Можно получить вью.
     * Здесь можно установить слушателей, и заапдейтить ui
     */
    abstract fun onViewAvailable(view: View, savedInstanceState: Bundle?)

    /**
     * The parent comes from the host listener, not from the framework's parentFragment.
     */
    private fun getFragmentParent(): BaseFragment? {
        return fragmentListener?.getParentFragment(this)
    }

    /**
     * Closes ancestors recursively. Example: for A → B → C, C.finishAndParent(true) closes B
     * without animation if C swipes or B is CreateCardFragment or StreamPagerFragment; B then
     * applies the same test to A with its own swipe type. C animates only if requested.
     */
    fun finishAndParent(animation: Boolean) {
        postUI {
            (getFragmentParent() as? Fragment)?.let {
                if(swipeType() != SwipeType.NONE
                    || it is CreateCardFragment
                    ||it is StreamPagerFragment) {
                    it.finishAndParent(false)
                }
            }
            if (animation) {
                finish()
            } else {
                finishInternal()
            }
        }
    }


    //region -- Fragment Animations ::
    fun finish() {
        // With NONE the fragment is removed at once. Otherwise the background is disabled, then a
        // reverse progress animation runs and removal happens at its end; a root that is not a
        // ProgressAnimation is removed straight away.
        if (swipeType() == SwipeType.NONE) {
            finishInternal()
        } else {
            postUI {
                if (super.getView() is SwipeBackView) {
                    (super.getView() as SwipeBackView).disableBackground()
                }
                if (super.getView() !is AnimationController.ProgressAnimation) {
                    finishInternal()
                    return@postUI
                }

                AnimationController.newInstance()
                    .setInterpolator(AnimationController.defaultInterpolator)
                    .progressReverse(super.getView() as AnimationController.ProgressAnimation)
                    .setDuration(ANIMATION_DURATION)
                    .start {
                        finishInternal()
                    }
            }
        }
    }

    /**
     * Removal is posted, so it happens after the current UI work; it does nothing without a
     * listener.
     */
    fun finishInternal() {
        postUI {
            fragmentListener?.removeFragment(this)
        }
    }
    //endregion -- Fragment Animations //

    fun addFragment(fragment: BaseFragment) {
        fragmentListener?.addFragment(fragment)
    }

    fun setFragment(fragment: BaseFragment) {
        fragmentListener?.setFragment(fragment)
    }

    /**
     * Removes every fragment in this FragmentManager that is not a MainFragment, this one
     * included, in one state-loss-tolerant commit. It goes around fragmentListener and the exit
     * animations, and does nothing with one fragment or fewer.
     */
    fun backToMainFragment() {
        fragmentManager?.let {
            if (it.fragments.size <= 1) {
                return
            }
            val fragmentTransaction = it.beginTransaction()
            it.fragments.forEach {
                if (it !is MainFragment) {
                    fragmentTransaction.remove(it)
                }
            }
            if (!fragmentTransaction.isEmpty) {
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The attaching context must implement OnFragmentListener, or the cast throws
        // ClassCastException.
        fragmentListener = context as OnFragmentListener
    }

    private var fragmentListener: OnFragmentListener? = null

    /**
     * Implemented by the host; all navigation in this class goes through it.
     */
    interface OnFragmentListener {
        fun getParentFragment(fragment: BaseFragment): BaseFragment?

        fun setFragment(fragment: BaseFragment)

        fun addFragment(fragment: BaseFragment)

        fun removeFragment(fragment: BaseFragment)
    }

    /**
     *
     * Для улучения контекст и получения контекса от активити даже в случае если фрагмент отсоединён,
     * переопределяеться функция возвращения контекста
     */

    //region -- splash функции
    fun isSplashSowing(): Boolean {
        // Assumes the host is MainActivity; the cast throws with any other activity.
        if (activity != null) {
            return (activity as MainActivity).isSplashShowing()
        }
        return false
    }

    /**
     * Показывает splash экран
     */
    fun showSplash(animate: Boolean = true, isProgress: Boolean = false) {
        // The activity is checked when the posted block runs, not when showSplash is called.
        postUI {
            if (activity != null) {
                (activity as MainActivity).showSplash(animate, isProgress)
            }
        }
    }

    fun hideSplash(animate: Boolean = true) {
        postUI {
            if (activity != null) {
                (activity as MainActivity).hideSplash(animate)
            }
        }
    }
    //endregion //

    fun getColor(colorRes: Int): Int {
        // Resolves through the overridden getContext, so it also works while the fragment is
        // detached.
        return ContextCompat.getColor(context, colorRes)
    }

    fun getDrawable(drawableRes: Int): Drawable {
        // The !! throws if the resource resolves to null.
        return ContextCompat.getDrawable(context, drawableRes)!!
    }

    /*
         * Чтоб возврашаемый контент был не обёрнут в корневой фрейм в фрагменте нужно переопределить функцию
         * */
    override fun getView(): View? {
        // Returns the subclass's layout, not the wrapper; use super.getView for the SwipeBackView,
        // as onActivityCreated and finish do.
        return findContent(super.getView())
    }

    //вернуть view, если стандартный фйер не совпал
    private fun findContent(superView: View?): View? {
        // A SwipeBackView yields its content, and a RootFrameLayout is then replaced by child 0;
        // any other view is returned as is, and null stays null.
        return superView?.let {
            if (it is SwipeBackView) {
                val content = it.getContentView()
                if (content is RootFrameLayout) content.getChildAt(0) else content
            } else it
        }
    }

    /**
     * Set on the first onCreateView and returned on every later call.
     */
    private var cachedView: View? = null

    /**
     * A distinct type so findContent can tell this wrapper apart from a subclass's own layouts.
     */
    class RootFrameLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) :
        FrameLayout(context, attrs, defStyleAttr)

    enum class SwipeType {
        NONE, LEFT, LEFT_RIGHT, TOP_BOTTOM
    }

    /**
     * A marker: implementing fragments get no RootFrameLayout and no status-bar overlay.
     */
    interface IgnoreIsFakeBars

    /**
     * True only while the fragment is resumed and the host's lastOrNullFragment is this fragment.
     */
    fun isLastFragment(): Boolean {
        if (isResumed) {
            return context.activity?.lastOrNullFragment == this
        }
        return false
    }

    /**
     * Called on each change of isVisibleFragmentForUser, and once at registration.
     */
    interface OnVisibleFragmentForUserListener {
        fun onVisibleFragmentForUserChanged(visible: Boolean)
    }
}
