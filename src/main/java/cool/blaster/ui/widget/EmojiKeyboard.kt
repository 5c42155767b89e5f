/*
 * Builds an emoji picker panel with a row of tab icons above a ViewPager of emoji grid pages, plus
 * a round delete button floating in the bottom-end corner. The inner pager adapter builds each
 * page from one entry of EmojiData.data, and every emoji tap or delete tap is reported through
 * OnKeyboardsListener. Tab tints follow the pager: during a swipe the two neighbouring tabs blend
 * between the active and inactive colours, and once the pager goes idle updateColors repaints them
 * all. isClicked is shared by the tab clicks and the page listener, so a jump started from a tab
 * does not blend the tabs it passes over. The panel's height comes only from keyboardHeight, which
 * onMeasure applies exactly.
 */
package cool.blaster.ui.widget

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.animation.ArgbEvaluatorCompat
import cool.blaster.R
import cool.blaster.ui.adapter.EmojiKeyboardAdapter
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.getColor
import cool.blaster.util.postUI
import cool.blaster.util.radius
import cool.emoji.EmojiData

class EmojiKeyboard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Its count sets both the number of pages and the number of tabs built in initTabs.
     */
    private val adapter = EmojiAdapter()
    private val tabsView = LinearLayout(context)
    val pager = BlasterViewPager(context)
    var listener: OnKeyboardsListener? = null
    /**
     * Zero or negative values are ignored, so the last valid height is kept; a valid height posts
     * a relayout so onMeasure picks it up.
     */
    var keyboardHeight = 0
            set(value) {
                if (value <= 0) return
                field = value
                postUI({
                    requestLayout()
                })
            }
    /**
     * True from a tab tap until the pager next becomes idle; while it is set, onPageScrolled does
     * not blend tab colours.
     */
    private var isClicked = false

    interface OnKeyboardsListener {
        fun onEmojiClicked(emoji: String)
        fun onEmojiRemove()
    }

    init {
        // Starts hidden; the surrounding container decides when to show it.
        visibility = View.GONE

        val container = LinearLayout(context)
        container.vertical()
        addView(container, LayoutParams(-1, -1))
        initTabs()
        setBackgroundColor(Color.WHITE)
        val tabSize = dp(46)
        container.addView(tabsView, LayoutParams(-1, tabSize))
        container.addView(pager, LayoutParams(-1, -1))
        pager.adapter = adapter
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                // Idle means any swipe or jump has finished, so every tab is repainted from
                // currentItem and blending is allowed again.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    updateColors()
                    isClicked = false
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Blend the colours of the current and next tab while swiping
                if (!isClicked) {
                    // For example, at position 2 with offset 0.25, tab 2 is a quarter of the way
                    // from active to inactive, and tab 3 is a quarter of the way from inactive to
                    // active.
                    setTabColor(position, ArgbEvaluatorCompat.getInstance().evaluate(positionOffset, getColor(R.color.emoji_icon_active), getColor(R.color.emoji_icon)))
                    // On the last page position + 1 has no tab, and setTabColor ignores it.
                    setTabColor(position + 1, ArgbEvaluatorCompat.getInstance().evaluate(positionOffset, getColor(R.color.emoji_icon), getColor(R.color.emoji_icon_active)))
                }
            }

            override fun onPageSelected(position: Int) {
            }
        })
        // Runs after the adapter is attached, so currentItem is valid and the first tab shows as
        // active.
        updateColors()
        val imageView = ImageView(context)
        imageView.setBackgroundColor(Color.WHITE)
        imageView.scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
        imageView.setImageResource(R.drawable.ic_emoji_keyboard_delete)
        // Raised so it draws over the pager's grid.
        imageView.translationZ = dpF(4)
        imageView.setPadding(0, 0, dp(2), 0)
        // MULTIPLY tints the icon with the primary colour, in the same way the tabs are tinted.
        imageView.drawable.setColorFilter(getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY)
        imageView.setOnClickListener {
            listener?.onEmojiRemove()
        }
        imageView.radius(dpF(50))
        // 50dp square, placed at the bottom-end corner by the gravity flags.
        val layoutParams = LayoutParams(dp(50), dp(50), Gravity.BOTTOM or Gravity.END, 0, 0, dp(14), dp(14))
        addView(imageView, layoutParams)
    }

    private fun initTabs() {
        tabsView.horizontal()
        tabsView.removeAllViews()

        var N = adapter.count
        var i = 0
        while (i < N) {
            val imageView = ImageView(context)
            imageView.scaleType = android.widget.ImageView.ScaleType.CENTER_INSIDE
            imageView.setImageResource(adapter.getTabIcon(i))
            // The index is kept on the view so the click handler can read which page to open.
            imageView.tag = i
            imageView.setOnClickListener {
                // Set before the delayed jump so the scroll callbacks it causes do not blend the
                // tabs.
                isClicked = true
                // The jump runs 64 ms after the tap, and the tabs are repainted straight away
                // instead of waiting for idle.
                postUI({
                    pager.setCurrentItem(it.tag as Int, true)
                    updateColors()
                }, 64L)
            }
            // Weight 1 gives every tab an equal share of the row's width.
            tabsView.addView(imageView as View?, android.widget.LinearLayout.LayoutParams(-1, -1, 1f))

            setTabColor(i, getColor(R.color.emoji_icon))
            i++
        }
    }

    /**
     * Paints only the tab at pager.currentItem as active and every other tab as inactive.
     */
    fun updateColors() {
        val N = adapter.count
        for (i in 0 until N) {
            if (i == pager.currentItem) {
                setTabColor(i, getColor(R.color.emoji_icon_active))
            } else {
                setTabColor(i, getColor(R.color.emoji_icon))
            }
        }
    }

    fun setTabColor(index: Int, color: Int) {
        // An out-of-range index is ignored; the cast relies on initTabs adding only ImageViews.
        if (index in 0 until tabsView.childCount) {
            val view = tabsView.getChildAt(index)
            (view as ImageView).drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width stays at the size the parent offers, and the height is forced to
        // keyboardHeight, so the panel is zero tall until a height is set.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(keyboardHeight, MeasureSpec.EXACTLY))
    }

    inner class EmojiAdapter : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val recyclerView = RecyclerListView(container.context)
            recyclerView.setGridLayoutManager(8)
            recyclerView.setPadding(dp(2), 0, dp(2), 0)
            // The page position selects the emoji category shown in this grid.
            val adapter = EmojiKeyboardAdapter(position)
            recyclerView.adapter = adapter
            // The tapped cell index position1 is looked up in the page's own category,
            // EmojiData.data[position].
            recyclerView.setOnItemClickListener { _, position1 ->
                listener?.onEmojiClicked(EmojiData.data[position][position1])
            }
            // The page view is added to the pager and is also returned as the page key, which
            // isViewFromObject compares by equality.
            container.addView(recyclerView, 0)
            return recyclerView
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
            super.setPrimaryItem(container, position, item)
        }

        override fun isViewFromObject(view: View, item: Any): Boolean {
            return view == item
        }

        override fun getCount(): Int {
            return EmojiData.data.size
        }

        override fun saveState(): Parcelable? {
            // No page state is saved, so restoreState has nothing to read.
            return null
        }

        override fun restoreState(arg0: Parcelable?, arg1: ClassLoader?) {

        }

        override fun unregisterDataSetObserver(observer: DataSetObserver) {
            super.unregisterDataSetObserver(observer)
        }

        /**
         * Indexes 0 to 7 have their own icon, and any other index falls back to the first icon.
         */
        fun getTabIcon(i: Int): Int {
            return when (i) {
                0 -> R.drawable.ic_emoji_keyboard_1
                1 -> R.drawable.ic_emoji_keyboard_2
                2 -> R.drawable.ic_emoji_keyboard_3
                3 -> R.drawable.ic_emoji_keyboard_4
                4 -> R.drawable.ic_emoji_keyboard_5
                5 -> R.drawable.ic_emoji_keyboard_6
                6 -> R.drawable.ic_emoji_keyboard_7
                7 -> R.drawable.ic_emoji_keyboard_8
                else -> R.drawable.ic_emoji_keyboard_1
            }
        }
    }
}
