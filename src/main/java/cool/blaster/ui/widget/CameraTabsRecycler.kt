/*
 * A horizontal RecyclerView of text tabs in which the tab lying under the view's horizontal center
 * is the current one, marked by a triangle drawn at the bottom center. setItems replaces the list
 * and waits for a global layout that has children and a nonzero width before snapping to the
 * initial position. While scrolling, makeScrollTasks finds the tab spanning the center, picks the
 * neighbour on the other side of the center and computes a fractional delta that is passed to each
 * ScrollListener. When scrolling settles, updateItemsState restyles the tabs and onTabsSelected
 * fires. viewsTabs maps adapter positions to bound TextViews, kept in step by bind and recycle,
 * and touches go to buttonTouchDelegate before the list.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.util.dp
import cool.blaster.util.getColor
import cool.blaster.util.getDrawable
import cool.blaster.util.logd
import cool.blaster.util.setShadow

import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.Locale

class CameraTabsRecycler @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Holds only the label; it is uppercased with the default locale each time it is bound.
     */
    class Item(var tabName: String)


    /**
     * Gets the first look at every touch event; returning true stops the event from reaching the
     * list at all.
     */
    interface TouchDelegate {
        fun dispatchDelegateTouchEvent(event: MotionEvent?): Boolean
    }

    var buttonTouchDelegate: TouchDelegate? = null

    /**
     * Its bounds start empty and are placed once, on the first onDraw.
     */
    private val triangleDrawable: Drawable = getDrawable(R.drawable.ic_camera_tab_active)

    interface ScrollListener {
        fun onTabsScrolled(position: Int, nextPosition: Int, delta: Float)
        fun onTabsSelected(position: Int)
    }

    /**
     * Backing list of TabsAdapter; setItems clears and refills this same instance, so outside
     * holders of the reference see the new contents.
     */
    val items: MutableList<Item> = LinkedList()

    /**
     * The FrameLayout wraps its single TextView, so the frame's x plus the text width gives the
     * tab's horizontal span that makeScrollTasks tests against the center.
     */
    private fun buildTab():FrameLayout{
        val lyt = FrameLayout(context)
        lyt.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        val txtTitle = TextView(lyt.context).apply {
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM
            }
            layoutParams = params

            gravity = Gravity.CENTER
            setSingleLine()
            maxLines = 1
            setLines(1)


            setTextColor(getColor(R.color.white90))
            if(!isInEditMode){
                typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
            }
            setShadow(20.0F, 0f, 0f, getColor(R.color.black60))
            textSize = 13f

            setPadding(dp(10), dp(20), dp(10), dp(20))

            // Uses the adapter position of the clicked text's parent frame; the snap is animated,
            // so the selection is reported later through the scroll-idle path.
            setOnClickListener { view ->
                tabSnapHelper.snapToPosition((layoutManager!!).getPosition(view.parent as ViewGroup))
            }
        }
        lyt.addView(txtTitle)
        return lyt
    }

    /**
     * The tab at posCur gets white text, the black font and a tight black shadow, and every other
     * bound tab goes back to buildTab's defaults; positions with no bound view are skipped.
     */
    fun updateItemsState(){
        if (viewsTabs.isEmpty()) {
            return
        }
        for (viewIndex in 0 until items.size) {
            val textView = viewsTabs[viewIndex] ?: continue
            if (viewIndex == posCur) {
                textView.setTextColor(getColor(R.color.white))
                if(!textView.isInEditMode){
                    textView.typeface = ResourcesCompat.getFont(textView.context, R.font.roboto_black)
                }
                textView.setShadow(5f, 0f, 0f, getColor(R.color.black))
            } else {
                textView.setTextColor(getColor(R.color.white90))
                if(!textView.isInEditMode){
                    textView.typeface = ResourcesCompat.getFont(textView.context, R.font.roboto_medium)
                }
                textView.setShadow(20.0F, 0f, 0f, getColor(R.color.black60))
            }
        }
    }

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * Any earlier pending listener is removed first, so only the latest call's initPos is applied.
     */
    fun setItems(itemsToSet: List<Item>, initPos: Int) {
        this.items.clear()
        this.items.addAll(itemsToSet)
        adapter?.notifyDataSetChanged()

        layoutListener?.let {
            viewTreeObserver.removeOnGlobalLayoutListener(it)
            layoutListener = null
        }

        layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                // Fires on every global layout until children exist and width is nonzero; the
                // half-width padding depends on width, so snapping earlier would use a zero
                // padding.
                if(layoutManager!!.childCount > 0 && width!= 0){
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    setPosition(initPos)
                    // Scroll callbacks reach listeners only after this flag is set.
                    inited = true
                    layoutListener = null
                }
            }
        }
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * On the non-animated path, makeScrollTasks(true) rereads posCur from the tab now under the
     * center with a zero delta; on the animated path, the scroll listener does that work once the
     * snap settles.
     */
    fun setPosition(position: Int,animate:Boolean = false) {
        logd("setPosition. Position: $position")
        posCur = position
        if(animate){
            tabSnapHelper.snapToPosition(position)
        }else{
            tabSnapHelper.snapToPositionNoAnimation(position)
            makeScrollTasks(true)
        }
        updateItemsState()
        for (listener in scrollListeners) {
            listener.onTabsSelected(posCur)
        }
    }

    private var tabSnapHelper = CameraTabLinearSnapHelper()
    /**
     * When false, dispatchTouchEvent consumes every touch without passing it on.
     */
    var scrollable = true
    var inited = false
    private var viewCur: View? = null
    private var viewNext: View? = null
    private var posCur = 0
    private var posNext = 0
    /**
     * Fraction of the way from the posCur tab's center toward the posNext tab's center, as
     * computed by makeScrollTasks.
     */
    private var curDelta = 0f

    val scrollListeners = mutableListOf<ScrollListener>()

    fun addScrollListener(scrollListener: ScrollListener) {
        scrollListeners += scrollListener
    }

    init {
        clipToPadding = false
        clipChildren = false

        setScrollingTouchSlop(TOUCH_SLOP_PAGING)
        overScrollMode = OVER_SCROLL_NEVER

        setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))

        tabSnapHelper.attachToRecyclerView(this)

        // The horizontal velocity goes to the snap helper, and returning true keeps RecyclerView
        // from running its own fling.
        onFlingListener = object : OnFlingListener() {
            override fun onFling(velocityX: Int, velocityY: Int): Boolean {
                tabSnapHelper.snapFromTouchUp(velocityX)
                return true
            }
        }

        adapter = TabsAdapter()

        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                logd("onScrollStateChanged")
                makeScrollTasks(false)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    logd("onScrollStateChanged. SCROLL_STATE_IDLE")
                    // Posting defers the check past this callback, so if a snap has started a
                    // smooth scroll, the selection is not reported mid-motion.
                    post {
                        if (scrollState == SCROLL_STATE_IDLE && !layoutManager!!.isSmoothScrolling) {
                            logd("TabRecyclerFuck","makeScrollTasks from onScrollStateChange SCROLL_STATE_IDLE; TRUE. Inited: $inited; Listeners size: ${scrollListeners.size}")
                            makeScrollTasks(true)
                            updateItemsState()
                            if (inited) {
                                for (listener in scrollListeners) {
                                    listener.onTabsSelected(posCur)
                                }
                            }
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                makeScrollTasks(false)
                if (inited) {
                    for (listener in scrollListeners) {
                        listener.onTabsScrolled(posCur, posNext, curDelta)
                    }
                }
            }
        })
    }

    /**
     * Only holds views that are currently bound; positions scrolled out and recycled are absent,
     * which is why lookups here tolerate null.
     */
    var viewsTabs: MutableMap<Int, TextView> = LinkedHashMap()

    inner class TabsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(buildTab()){}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            val item = holder.itemView as FrameLayout
            val textView = item.getChildAt(0) as TextView
            textView.text = items[position].tabName.uppercase(Locale.getDefault())
            // A recycled TextView rebound to a new position is first removed from its old key, so
            // two positions never share one view.
            viewsTabs.values.removeAll { it === textView }
            viewsTabs[position] = textView
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            val textView = (holder.itemView as FrameLayout).getChildAt(0)
            viewsTabs.values.removeAll { it === textView }
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    // Half-width padding lets the first and last tabs reach the center
    override fun getPaddingLeft(): Int {
        // For a width of 1080, each side gets 540 px of padding, which lets position 0 or the last
        // tab sit exactly under the center.
        return width / 2
    }

    override fun getPaddingRight(): Int {
        return width / 2
    }

    /**
     * dx and dy are ignored; any smooth scroll request instead settles on a tab by snapping from
     * zero velocity.
     */
    override fun smoothScrollBy(dx: Int, dy: Int) {
        logd( "smoothScrollBy")
        tabSnapHelper.snapFromTouchUp(0)
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        when {
            buttonTouchDelegate?.dispatchDelegateTouchEvent(event) == true -> return true
            scrollable -> {
                // Multi-touch events are consumed without reaching the list, so pinch gestures
                // never scroll the tabs.
                return if (event!!.pointerCount > 1) true else super.dispatchTouchEvent(event)
            }
            else -> return true
        }
    }

    /**
     * Example with a width of 1000 and the center at 500: a container at x=450 with text width 120
     * spans 450..570, so it becomes current. Its center is 510, which is past the center, so the
     * next tab is the previous position. If that tab is 80 wide, the gap between centers is
     * 60+40=100 and the delta is (500-510)/100=-0.1. The swap below then makes the left tab
     * current with a delta of 0.9.
     */
    fun makeScrollTasks(forceDelta: Boolean) {
        val screenWidth = width
        val selectorPosition = screenWidth.toFloat() / 2f
        for (i in 0 until items.size) {
            val tab = viewsTabs[i] ?: continue

            val tabContainer = tab.parent as ViewGroup
            if (
                selectorPosition <= tabContainer.x + tab.width
                && selectorPosition >= tabContainer.x
            ) {
                viewCur = tab
                posCur = i
            }
        }
        logd("makeScrollTasks #Part1;; viewCur: $viewCur; posCur: $posCur; viewNext: $viewNext; posNext: $posNext")
        // The neighbour is recomputed from scratch; viewCur and posCur keep their old values if no
        // bound tab spans the center.
        viewNext = null
        posNext = -1
        var viewCurCenterCoord = 0f
        curDelta = 0f
        viewCur?.let { curTab ->
            val curTabContainer = curTab.parent as ViewGroup
            viewCurCenterCoord = curTabContainer.x + curTab.width / 2f
            // A center at or left of the selector means the motion is toward the right neighbour,
            // otherwise toward the left one.
            if (viewCurCenterCoord <= selectorPosition) {
                if (posCur + 1 < items.size) {
                    posNext = posCur + 1
                    viewNext = viewsTabs[posNext]
                }
            } else {
                if (posCur - 1 >= 0) {
                    posNext = posCur - 1
                    viewNext = viewsTabs[posNext]
                }
            }
        }
        val nextTabCenterOffset = (viewNext?.width ?: 0) / 2f
        val curTabCenterOffset = (viewCur?.width ?: 0) / 2f
        val betweenTabCenters = (curTabCenterOffset + nextTabCenterOffset)
        if (viewNext != null) {
            curDelta = (selectorPosition - viewCurCenterCoord) / betweenTabCenters
        } else {
            // At an edge with no neighbour, the offset is scaled by the tab's own width instead.
            viewCur?.let{curDelta = (selectorPosition - viewCurCenterCoord) / it.width}
        }
        if (forceDelta) {
            // Zeroing the delta also skips the swap below, so forced calls keep the tab under the
            // center as current.
            curDelta = 0f
        }
        // After the swap, whenever a neighbour exists, posCur is the tab left of the center,
        // posNext the one to its right, and curDelta lies between 0 and 1.
        if (curDelta < 0) {
            if (viewNext != null) { // Swap cur and next
                val tmpPos = posCur
                val tmpView = viewCur
                viewCur = viewNext
                viewNext = tmpView
                posCur = posNext
                posNext = tmpPos
                curDelta += 1f
            }
        }
    }

    /**
     * Detaches a pending initial-position listener so it cannot fire after the owner is done; the
     * field itself is left set.
     */
    fun release() {
        layoutListener?.let {
            viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
    }
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Example: a width of 1080, a height of 100 and an intrinsic size of 24x12 give bounds of
        // 528..552 horizontally and 88..100 vertically; they are not recomputed if the view later
        // resizes.
        if(triangleDrawable.bounds.isEmpty){
            val cp0 = width / 2
            val cpSize = triangleDrawable.intrinsicWidth / 2
            triangleDrawable.bounds.left = cp0 - cpSize
            triangleDrawable.bounds.top = height - triangleDrawable.intrinsicHeight
            triangleDrawable.bounds.right = cp0 + cpSize
            triangleDrawable.bounds.bottom = height
        }
        triangleDrawable.draw(c);
    }
}
