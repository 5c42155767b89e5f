/*
 * Shows a bottom-sheet dialog where the user picks a melody or a song for the video tab state
 * chosen by openedFrom, with the two lists as pages of MusicListPagerAdapter. Lists come from
 * MusicController's cache at construction, or arrive later through NotificationCenter observers
 * that show() registers and dismiss() removes. The current selection is never stored here: every
 * check reads CreateCardController.getVideoTabState(openedFrom).music again. A selected-music bar
 * appears when the chosen track belongs to the page not on screen, and fades with pager scrolling.
 * On dismiss the selection is downloaded if needed and handed to the callback, and playback stops.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import cool.blaster.R
import cool.blaster.api.data.Music
import cool.blaster.api.data.MusicList
import cool.blaster.app.CreateCardController
import cool.blaster.app.MusicController
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.adapter.MelodiesListAdapter
import cool.blaster.ui.adapter.SongsListAdapter
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.widget.BottomSheetBgDrawable
import cool.blaster.ui.widget.MusicListView
import cool.blaster.ui.widget.MusicTabsLayout
import cool.blaster.util.checkHardwareAcceleration
import cool.blaster.util.dp
import cool.blaster.util.getString
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight

import kotlin.math.max
import kotlin.math.min

/**
 * One instance can be reused: show() resets openedFrom, the minimum duration, the page and the
 * observers on every opening.
 */
class MusicListBottomSheet(context: Context, val callback: Callback, var openedFrom: Int) :
    BottomSheetDialog(context, R.style.BottomSheet), NotificationCenter.NotificationCenterDelegate {

    /**
     * Receives the selection when the sheet is dismissed; null means no music is selected.
     */
    interface Callback {
        fun setMusic(music: Music?)
    }

    private val pagerAdapter: MusicListPagerAdapter
    private val pager: ViewPager
    /**
     * Records whether the tab state had music at the moment show() ran, before the user changes
     * anything.
     */
    var hadSoundBeforeOpen: Boolean = false
    /**
     * Bar that jumps to the page holding the selected track; it is shown only while the other page
     * is current.
     */
    private val selectedMusicLayout: FrameLayout
    private val selectedMusicName: AppCompatTextView

    init {
        checkHardwareAcceleration(this)
        val container: View = View.inflate(context, R.layout.fragment_music_list, null)
        val content: View = container.findViewById(R.id.content)
        content.background = BottomSheetBgDrawable()

        pagerAdapter = MusicListPagerAdapter(context)

        val readyBtn: View = container.findViewById(R.id.readyBtn)
        readyBtn.setOnClickListenerWithLock {
            dismiss()
        }
        container.findViewById<View>(R.id.bottomContainer).setOnClickListenerWithLock {
            dismiss()
        }
        pager = container.findViewById<ViewPager>(R.id.pager).apply {
            adapter = pagerAdapter
            // With two pages, a limit of two keeps both lists attached, so each page view is added
            // once and kept.
            offscreenPageLimit = 2
            overScrollMode = View.OVER_SCROLL_NEVER
            // Starts on the songs page; show() moves to the page of the selected track.
            setCurrentItem(1, false)
            val layout: MusicTabsLayout = container.findViewById(R.id.tabs)
            layout.setupWithViewPager(this)
        }
        selectedMusicLayout = container.findViewById(R.id.selectedMusicLayout)
        selectedMusicLayout.setOnClickListenerWithLock {
            // Page 1 holds songs and page 0 melodies, so tapping the bar scrolls to whichever page
            // holds the selection.
            CreateCardController.getVideoTabState(openedFrom).music?.let { music ->
                pager.setCurrentItem(if (music.isSong) 1 else 0, true)
            }
        }
        selectedMusicName = container.findViewById(R.id.musicName)
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // position is the left page and positionOffset runs from 0 to 1 toward the next page,
            // so alpha is 1 on the page without the selection and 0 on its own page. Example: a
            // melody is selected and the pager is 30% of the way from page 0 to page 1, giving
            // alpha 0.3.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                CreateCardController.getVideoTabState(openedFrom).music?.let { music ->
                    if (position == 0 && !music.isSong) {
                        selectedMusicLayout.visibility = View.VISIBLE
                        max(0f, min(positionOffset, 1f))
                        selectedMusicLayout.alpha = max(0f, min(positionOffset, 1f))
                    } else if (position == 0 && music.isSong) {
                        max(0f, min(1f - positionOffset, 1f))
                        selectedMusicLayout.visibility = View.VISIBLE
                        selectedMusicLayout.alpha = max(0f, min(1f - positionOffset, 1f))
                    } else if (position == 1 && music.isSong) {
                        selectedMusicLayout.visibility = View.VISIBLE
                        max(0f, min(positionOffset, 1f))
                        selectedMusicLayout.alpha = max(0f, min(positionOffset, 1f))
                    } else if (position == 1 && !music.isSong) {
                        max(0f, min(1f - positionOffset, 1f))
                        selectedMusicLayout.visibility = View.VISIBLE
                        selectedMusicLayout.alpha = max(0f, min(1f - positionOffset, 1f))
                    } else {
                        selectedMusicLayout.visibility = View.GONE
                        selectedMusicLayout.alpha = 0f
                    }
                } ?: {
                    selectedMusicLayout.visibility = View.GONE
                    selectedMusicLayout.alpha = 0f
                }()
            }

        })

        // Cached lists are shown at once. Otherwise a load starts, and its result arrives via
        // notifications melodiesListNotify, songsListNotify and songsListError, which are
        // registered in show().
        with(MusicController) {
            // minMusicDuration is still 0 during construction; show() applies the real minimum
            // through its setter.
            getMelodiesList()?.let {
                pagerAdapter.setMelodies(it, minMusicDuration)
            } ?: loadMelodies()
            getMusicList()?.let {
                pagerAdapter.songsLayout.showContent(false)
                pagerAdapter.setSongs(it, minMusicDuration)
            } ?: run {
                pagerAdapter.songsLayout.showLoading(false, false)
                loadSongs()
            }
        }
        setContentView(container)
        val bottomContainer = container.findViewById<FrameLayout>(R.id.bottomContainer)
        val bottomSheetContainer: View? =
            window?.findViewById(R.id.design_bottom_sheet)
        // Lets the sheet's content lay out behind the status and navigation bars.
        bottomSheetContainer?.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        val behavior: BottomSheetBehavior<*>? =
            bottomSheetContainer?.let { BottomSheetBehavior.from(it) }
        val height: Int =
            context.resources.displayMetrics.heightPixels
        // Makes the collapsed sheet nearly full screen. Example: 2000px screen, 60px status bar,
        // 54dp at density 3 = 162px gives a peek of 1778px.
        behavior?.peekHeight = height - statusBarHeight - dp(54)
        bottomSheetContainer?.runOnDraw {
            // The bar is made visible so it gets laid out and has a measured height for the
            // offset; once drawn it is hidden again and the offset is recomputed with that height.
            selectedMusicLayout.visibility = View.VISIBLE
            // Offset = container height − sheet top − bar height, clamped at 0. Example: 1800 −
            // 200 − 150 = 1450px. onSlide recomputes it as the top moves.
            bottomContainer.translationY =
                max(
                    0,
                    container.measuredHeight - bottomSheetContainer.top - bottomContainer.measuredHeight
                ).toFloat()
            selectedMusicLayout.translationY =
                max(
                    0,
                    container.measuredHeight - bottomSheetContainer.top - selectedMusicLayout.measuredHeight
                ).toFloat()
            selectedMusicLayout.runOnDraw {
                selectedMusicLayout.visibility = View.GONE
                val newTransY =
                    max(
                        0,
                        container.measuredHeight - bottomSheetContainer.top - selectedMusicLayout.measuredHeight
                    )
                selectedMusicLayout.translationY =
                    newTransY.toFloat()
            }
        }
        behavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Swiping the sheet away goes through dismiss() so its download, callback and
                // cleanup still run; isShowing guards against a second dismiss.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && isShowing) dismiss()
            }

            override fun onSlide(view: View, slide: Float) {
                // bottomSheetContainer is non-null here, because this callback is only added when
                // behavior, and so the container, exists.
                val newTransY =
                    max(
                        0,
                        container.measuredHeight - bottomSheetContainer!!.top - bottomContainer.measuredHeight
                    )
                bottomContainer.translationY =
                    newTransY.toFloat()
                selectedMusicLayout.translationY =
                    max(
                        0,
                        container.measuredHeight - bottomSheetContainer!!.top - selectedMusicLayout.measuredHeight
                    ).toFloat()

            }
        })
        // Sets the bar for whatever selection the tab state holds at construction.
        updateSelectedMusicState()
    }

    /**
     * Reached from the ready button, from a tap on the bottom container, or from swiping the sheet
     * hidden. The selection is delivered before the observers are removed and before playback
     * stops.
     */
    override fun dismiss() {
        val selectedMusic = CreateCardController.getVideoTabState(openedFrom).music
        if (selectedMusic != null && !selectedMusic.isDownloaded) {
            MusicController.downloadTrack(selectedMusic)
        }
        callback.setMusic(selectedMusic)
        // melodiesListNotify: melodies loaded, songsListNotify: songs loaded,
        // songsListError: songs loading error
        with(NotificationCenter) {
            removeObserver(this@MusicListBottomSheet, NotificationCenter.melodiesListNotify)
            removeObserver(this@MusicListBottomSheet, NotificationCenter.songsListNotify)
            removeObserver(this@MusicListBottomSheet, NotificationCenter.songsListError)
        }
        MusicController.stop()
        // Makes the editor fragment visible again; show() hid it.
        if (callback is EditorFragment) callback.onToggleVisibleFragment(true)
        super.dismiss()
    }

    /**
     * Rebinds every row of both lists to the current selection. The bar is visible only when the
     * selected track is on the other page, e.g. a song selected while the melodies page (0) is
     * current.
     */
    fun updateSelectedMusicState() {
        pagerAdapter.melodiesAdapter.notifyDataSetChanged()
        pagerAdapter.songsAdapter.notifyDataSetChanged()
        val selectedMusic = CreateCardController.getVideoTabState(openedFrom).music
        selectedMusicName.text = selectedMusic?.title
        selectedMusic?.let {
            if (pager.currentItem == 0 && selectedMusic.isSong
                || pager.currentItem == 1 && !selectedMusic.isSong
            ) {
                selectedMusicLayout.visibility = View.VISIBLE
                selectedMusicLayout.alpha = 1f
            } else {
                selectedMusicLayout.visibility = View.GONE
                selectedMusicLayout.alpha = 0f
            }
        } ?: run {
            selectedMusicLayout.visibility = View.GONE
            selectedMusicLayout.alpha = 0f
        }
    }

    /**
     * Expects MusicController to have set the matching list before posting melodiesListNotify or
     * songsListNotify.
     */
    override fun didReceivedNotification(id: Int, vararg args: Any) {
        // Each list notification replaces the whole adapter list with the cached one, filtered by
        // the current minMusicDuration.
        when (id) {
            NotificationCenter.melodiesListNotify -> pagerAdapter.setMelodies(
                MusicController.getMelodiesList()!!,
                minMusicDuration
            )
            NotificationCenter.songsListNotify -> {
                pagerAdapter.setSongs(MusicController.getMusicList()!!, minMusicDuration)
                pagerAdapter.songsLayout.showContent(true)
            }
            NotificationCenter.songsListError -> pagerAdapter.songsLayout.showError(true)
        }
    }

    /**
     * Pushes the new minimum into both adapters, with each list only if already loaded.
     */
    var minMusicDuration = 0f
        set(value) {
            // Setting the same value again still re-sends both lists to the adapters.
            field = value
            with(pagerAdapter) {
                MusicController.getMelodiesList()?.let {
                    setMelodies(it, value)
                }
                MusicController.getMusicList()?.let {
                    setSongs(it, value)
                }
            }
        }

    fun show(openedFrom: Int, minMusicDuration: Float = 0f) {
        // Must be set first, because every CreateCardController lookup below depends on it.
        this.openedFrom = openedFrom
        // The setter puts the lists loaded by now into both adapters.
        this.minMusicDuration = minMusicDuration
        this.hadSoundBeforeOpen =
            CreateCardController.getVideoTabState(openedFrom).hasMusic()
        // Moves to the page of the selected track without animation; with no selection, the pager
        // stays on the current page.
        CreateCardController.getVideoTabState(openedFrom).music?.let { music ->
            if (music.isSong) pager.setCurrentItem(1, false)
            else if (!music.isSong) pager.setCurrentItem(0, false)
        }

        updateSelectedMusicState()
        // Lists still loading are delivered through these observers; lists loaded earlier were
        // already applied by the minMusicDuration setter above.
        with(NotificationCenter) {
            addObserver(this@MusicListBottomSheet, NotificationCenter.melodiesListNotify)
            addObserver(this@MusicListBottomSheet, NotificationCenter.songsListNotify)
            addObserver(this@MusicListBottomSheet, NotificationCenter.songsListError)
        }
        // Cached songs switch the songs page out of any loading or error state left from an
        // earlier opening.
        MusicController.getMusicList()?.let {
            pagerAdapter.songsLayout.showContent(false)
        }

        super.show()
        // Hides the editor fragment while the sheet is open.
        if (callback is EditorFragment) callback.onToggleVisibleFragment(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkHardwareAcceleration(this)
    }

    companion object {
        const val INTERVIEW = 0
        const val MULTI = 1
    }

    /**
     * Holds exactly two fixed pages: melodies at 0 and songs at 1. Each page view is created once
     * and reused, so instantiateItem attaches the same view again, and isViewFromObject compares
     * by identity because the page object is that view.
     */
    inner class MusicListPagerAdapter(context: Context) : PagerAdapter() {
        val titles = intArrayOf(R.string.music_melodies, R.string.music_songs)
        val melodiesAdapter = MelodiesListAdapter(this@MusicListBottomSheet)
        val songsAdapter = SongsListAdapter(this@MusicListBottomSheet)
        val melodiesItem: RecyclerView = RecyclerView(context).apply {
            adapter = melodiesAdapter
            // With no item animator, the full notifyDataSetChanged refreshes redraw rows without
            // animations.
            itemAnimator = null
            layoutAnimation = null
            clipToPadding = false
            // Leaves 104dp of scroll space below the last row; with clipToPadding off, rows still
            // draw inside that padding while scrolling.
            setPadding(0, 0, 0, dp(104))
            layoutManager = LinearLayoutManager(context)
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        val songsLayout: MusicListView =
            MusicListView(context).apply {
                setAdapter(songsAdapter)
                // Retry shows loading again; the outcome arrives as notification songsListNotify or
                // songsListError.
                retryBtn.setOnClickListenerWithLock {
                    // Retry shows loading again before MusicController.loadSongs() starts another
                    // load.
                    showLoading(true, true)
                    MusicController.loadSongs()
                }
                // Paging also goes through loadSongs; songsListNotify then hands setSongs the
                // whole cached list, not only the new page.
                onLoadMoreListener = { MusicController.loadSongs() }
            }

        fun setSongs(songs: MusicList, minMusicDuration: Float) {
            // An empty list only shows the empty view and leaves the adapter's current items as
            // they are.
            if (songs.isEmpty()) {
                songsLayout.emptyList.visibility = View.VISIBLE
            } else {
                songsAdapter.setItems(songs, minMusicDuration)
            }
        }

        /**
         * Unlike setSongs, an empty melodies list goes straight to the adapter.
         */
        fun setMelodies(melodies: MusicList, minMusicDuration: Float) {
            melodiesAdapter.setItems(melodies, minMusicDuration)
        }


        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Any position other than 0 maps to the songs page.
            val part: ViewGroup = if (position == 0) melodiesItem else songsLayout
            container.addView(part)
            return part
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        /**
         * getString resolves the title resource for the tab label that MusicTabsLayout shows.
         */
        override fun getPageTitle(position: Int) = getString(titles[position])

        override fun isViewFromObject(view: View, obj: Any) = view == obj

        /**
         * Page count follows titles, so adding a page needs a title here and a view in
         * instantiateItem.
         */
        override fun getCount() = titles.size
    }
}
