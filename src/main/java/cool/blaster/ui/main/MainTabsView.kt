package cool.blaster.ui.main

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.ViewPager
import cool.blaster.data.storage.StorageModule
import cool.blaster.util.dp

/**
 * The bottom tab bar: one icon per MainPage with the camera button in the middle. Light pages get
 * a white bar with dark icons, dark pages a clear bar with white icons.
 */
class MainTabsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val tabViews = MainPage.values().map { ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER } }

    val cameraButton = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageResource(android.R.drawable.ic_menu_camera)
    }

    var currentPage: MainPage = MainPage.values().first()
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The camera button sits between the first and the second half of the tabs.
        tabViews.forEachIndexed { index, tab ->
            if (index == tabViews.size / 2) {
                addView(cameraButton, LayoutParams(0, dp(56), 1f))
            }
            addView(tab, LayoutParams(0, dp(56), 1f))
        }
        updateTabs()
    }

    /**
     * Restores the last opened tab, then keeps the icons and the stored tab in step with the pager.
     */
    fun setupViewPager(pager: ViewPager) {
        StorageModule.mainTabsLastTabStorage.valueOrNull?.let { pager.currentItem = it.ordinal }
        currentPage = MainPage.values()[pager.currentItem]
        updateTabs()

        tabViews.forEachIndexed { index, tab ->
            tab.setOnClickListener { pager.currentItem = index }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentPage = MainPage.values()[position]
                StorageModule.mainTabsLastTabStorage.value = currentPage
                updateTabs()
            }
        })
    }

    private fun updateTabs() {
        setBackgroundColor(if (currentPage.isLight) Color.WHITE else Color.TRANSPARENT)
        MainPage.values().forEachIndexed { index, page ->
            tabViews[index].setImageResource(
                when {
                    page == currentPage -> page.tab.selectedIconResId
                    currentPage.isLight -> page.tab.defaultIconResId
                    else -> page.tab.whiteIconResId
                }
            )
        }
    }
}
