/*
 * Lists the main pages; declaration order sets each page's pager position and tab index, so
 * reordering changes which fragment, tab and analytics name each position gets. Each page carries
 * a light flag and three tab icons.
 */
package cool.blaster.ui.main

import androidx.annotation.DrawableRes
import cool.blaster.R

enum class MainPage(
    val isLight: Boolean,
    val tab: Tab
) {
    LIVE(
        false, Tab(
            defaultIconResId = R.drawable.ic_tab_live,
            whiteIconResId = R.drawable.ic_tab_live_white,
            selectedIconResId = R.drawable.ic_tab_live_selected
        )
    ),
    FEED(
        false, Tab(
            defaultIconResId = R.drawable.ic_tab_feed,
            whiteIconResId = R.drawable.ic_tab_feed_white,
            selectedIconResId = R.drawable.ic_tab_feed_selected
        )
    ),
    CHAT(
        true, Tab(
            defaultIconResId = R.drawable.ic_tab_chat,
            whiteIconResId = R.drawable.ic_tab_chat_white,
            selectedIconResId = R.drawable.ic_tab_chat_selected
        )
    ),
    PROFILE(
        true, Tab(
            defaultIconResId = R.drawable.ic_tab_profile,
            whiteIconResId = R.drawable.ic_tab_profile_white,
            selectedIconResId = R.drawable.ic_tab_profile_selected
        )
    );

    data class Tab(
        @DrawableRes val defaultIconResId: Int,
        @DrawableRes val whiteIconResId: Int,
        @DrawableRes val selectedIconResId: Int
    )
}
