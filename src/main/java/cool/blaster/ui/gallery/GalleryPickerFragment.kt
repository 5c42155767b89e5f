/*
 * Lets the user pick media entries for a slideshow and then opens the editor once every pick has a
 * prepared image. Each tap toggles an entry in selected, keeps the photo and video counters in
 * step, and starts a background preparation through VideoRenderWorker for each newly added entry.
 * Its result comes back as an imagePrepared notification and is stored in selectedPrepared. The
 * continue button sets waitOpenPreview and calls openPreview, which is then retried on each
 * imagePrepared until every pick has a match. updateState chooses between the loading, permission,
 * empty and list screens, and runs again on each localImagesLoaded event.
 */
package cool.blaster.ui.gallery

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cool.blaster.R
import cool.blaster.api.data.Slideshow
import cool.blaster.api.worker.VideoRenderWorker
import cool.blaster.app.Application
import cool.blaster.app.Fragment
import cool.blaster.app.MediaController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R as AppR
import cool.blaster.ui.MainActivity
import cool.blaster.ui.adapter.GalleryPickerFoldersAdapter
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.gallery.widget.MediaCell
import cool.blaster.ui.helpers.MarginItemDecoration
import cool.blaster.ui.widget.FooterProgress
import cool.blaster.ui.widget.IconView
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.dp
import cool.blaster.util.dpF
import cool.blaster.util.existFix
import cool.blaster.util.logEvent
import cool.blaster.util.nameById
import cool.blaster.util.openAppSettings
import cool.blaster.util.runOnDraw
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.shake
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast

/**
 * Acts as a NotificationCenter observer from onViewAvailable until onDestroyView, so notification
 * handlers run while the view exists and may call requireView.
 */
class GalleryPickerFragment : Fragment(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Read from the arguments on first use, where Builder.build stores it. requireArguments throws
     * if the fragment was made without arguments, and the cast fails if the stored value is not a
     * Slideshow.
     */
    private val slideShow by lazy {
        requireArguments().getParcelable<Parcelable>(SLIDE_SHOW_ARG) as Slideshow
    }

    /**
     * Null when the argument is missing. Builder.build refuses a null or blank description, so
     * fragments made through it always have text here.
     */
    private val descriptionText: String? by lazy {
        arguments?.getString(DESCRIPTION_ARG)
    }

    /**
     * Number of PHOTO entries in selected. A tap checks it against maxImages, and the continue
     * button checks it against minImages.
     */
    private var imageSelectedCount = 0

    /**
     * Number of VIDEO entries in selected. Entries of any other type change neither counter.
     */
    private var videoSelectedCount = 0

    /**
     * Counts every pick whatever its type. The continue check and the counter text use it to tell
     * "nothing picked" apart from "too few photos".
     */
    private val selectedCount: Int get() =
        selected.size

    /**
     * Picks in tap order. MediaAdapter uses indexOf on this list to draw checked cells, and
     * openPreview sends prepared images to the editor in this order.
     */
    private val selected = arrayListOf<MediaController.MediaEntry>()

    /**
     * Filled by imagePrepared notifications in arrival order. Entries are only ever added here,
     * never removed.
     */
    private val selectedPrepared = arrayListOf<VideoRenderWorker.PreparedImage>()

    /**
     * Runs the show and hide animations of the folder list; it is cancelled in onDestroyView.
     */
    private val foldersAnimator = GalleryFoldersAnimator()

    /**
     * Created in onCreate rather than with the view, so the folder list keeps its selected filter
     * if the view is recreated.
     */
    private var foldersAdapter: GalleryPickerFoldersAdapter? = null

    /**
     * True from a successful continue click until openPreview finds every prepared image. It
     * blocks a second open and makes each imagePrepared retry openPreview.
     */
    private var waitOpenPreview: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        foldersAdapter = GalleryPickerFoldersAdapter(MediaController.PHOTO)
    }

    /**
     * Observers are registered before the first updateState, so a media load that finishes later
     * still refreshes the screen through localImagesLoaded.
     */
    override fun onViewAvailable(view: View, savedInstanceState: Bundle?) {
        initToolbar()
        initFoldersView()
        requireView().findViewById<TextView>(AppR.id.tv_title).text = getString(R.string.gallery_all_photos)
        requireView().findViewById<ImageView>(AppR.id.iv_close).setOnClickListener {
            finish()
        }
        // Adds a 1.5dp margin between grid cells.
        requireView().findViewById<RecyclerListView>(AppR.id.listLayout).apply {
            addItemDecoration(
                MarginItemDecoration(dp(1.5F), true)
            )
        }
        val adapter = MediaAdapter()
        requireView().findViewById<RecyclerListView>(AppR.id.listLayout).adapter = adapter
        requireView().findViewById<RecyclerListView>(AppR.id.listLayout).setClipToPadding(false)
        // Uses a three column grid. Normal cells take one span, and the loading footer takes all
        // three so it fills a whole row.
        requireView().findViewById<RecyclerListView>(AppR.id.listLayout).setGridLayoutManager(
            columns = 3
        ).apply {
            spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // View type 2 is the loading footer, as returned by
                    // MediaAdapter.getItemViewType.
                    return if (adapter.getItemViewType(position) == 2) {
                        // Just for footer
                        3
                    } else {
                        1
                    }
                }
            }
        }
        requireView().findViewById<RecyclerListView>(AppR.id.listLayout).setOnItemClickListener(
            object: RecyclerListView.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // getOrNull ignores taps on the footer row, whose position equals data.size.
                    val image = adapter.data.getOrNull(position) ?: return
                    // The limit blocks only adding a new photo, so a photo that is already picked
                    // can still be removed at the limit. For example, with maxImages 10 and 10
                    // photos picked, tapping an eleventh photo shakes it, while tapping a picked
                    // one removes it.
                    if (image.type == MediaController.PHOTO && selected.indexOf(image) == -1 && imageSelectedCount >= slideShow.maxImages) {
                        // Limit of images reached
                        view.shake(
                            requireView().findViewById<RecyclerListView>(AppR.id.listLayout).dpF(2), 0
                        )
                    } else {
                        if (selected.indexOf(image) == -1) {
                            selected.add(image)
                            // The prepared result comes back later through notification
                            // imagePrepared and is matched in findPreparedImage.
                            VideoRenderWorker.prepareImageBackground(image.uri, slideShow)
                            if (image.type == MediaController.PHOTO) {
                                imageSelectedCount ++
                            } else if (image.type == MediaController.VIDEO) {
                                videoSelectedCount ++
                            }
                        } else {
                            // Removing a pick leaves any image already prepared for it in
                            // selectedPrepared.
                            selected.remove(image)
                            if (image.type == MediaController.PHOTO) {
                                imageSelectedCount --
                            } else if (image.type == MediaController.VIDEO) {
                                videoSelectedCount --
                            }
                        }
                        // Rebinds only the tapped cell so its checked state follows selected, then
                        // refreshes the counter text.
                        adapter.notifyItemChanged(position)
                        updateCounter()
                    }
                }
            }
        )
        // Asks for storage access. The answer arrives in onRequestPermissionsResult under the
        // PERMISSION_RESULT request code.
        requireView().findViewById<AppCompatButton>(AppR.id.galleryAccess).setOnClickListener {
            logEvent("access_gallery")
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), GalleryFragment.PERMISSION_RESULT)
        }
        initBottomBar()
        // Events localImagesLoaded and imagePrepared are handled in didReceivedNotification and
        // removed again in onDestroyView.
        NotificationCenter.addObserver(this, NotificationCenter.localImagesLoaded)
        NotificationCenter.addObserver(this, NotificationCenter.imagePrepared)
        updateState()
    }

    /**
     * While the folder list is visible, closes it and returns false. Otherwise returns true.
     */
    override fun onBackPressed(): Boolean {
        if (requireView().findViewById<View>(AppR.id.ll_folders)?.visibility == View.VISIBLE) {
            hideFolders()
            return false
        }
        return true
    }

    /**
     * First resets every panel to the loading layout, then picks one state in priority order:
     * still loading with no images yet, no permission, finished loading with no images, or the
     * list. For example, with permission granted and images already loaded while more are still
     * loading, the list is shown and the adapter adds its loading footer.
     */
    private fun updateState() {
        requireView().findViewById<LinearLayout>(AppR.id.emptyList).visibility = View.GONE
        requireView().findViewById<ProgressBar>(AppR.id.progressLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(AppR.id.permissionLayout).visibility = View.GONE
        requireView().findViewById<RecyclerListView>(AppR.id.listLayout).visibility = View.GONE
        bottomBar.visibility = View.GONE
        // Only the loading screen
        if (MediaController.isImagesLoading && MediaController.images.isEmpty()) {
            requireView().findViewById<LinearLayout>(AppR.id.emptyList).visibility = View.GONE
            requireView().findViewById<ProgressBar>(AppR.id.progressLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(AppR.id.permissionLayout).visibility = View.GONE
            requireView().findViewById<RecyclerListView>(AppR.id.listLayout).visibility = View.GONE
            bottomBar.visibility = View.GONE
        } else if (!isStoragePermission()) {
            requireView().findViewById<LinearLayout>(AppR.id.emptyList).visibility = View.GONE
            requireView().findViewById<LinearLayout>(AppR.id.permissionLayout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerListView>(AppR.id.listLayout).visibility = View.GONE
            requireView().findViewById<ProgressBar>(AppR.id.progressLayout).visibility = View.GONE
            bottomBar.visibility = View.GONE
        } else if (!MediaController.isImagesLoading && MediaController.images.isEmpty()) {
            requireView().findViewById<LinearLayout>(AppR.id.emptyList).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(AppR.id.permissionLayout).visibility = View.GONE
            requireView().findViewById<RecyclerListView>(AppR.id.listLayout).visibility = View.GONE
            requireView().findViewById<ProgressBar>(AppR.id.progressLayout).visibility = View.GONE
            bottomBar.visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(AppR.id.emptyList).visibility = View.GONE
            requireView().findViewById<RecyclerListView>(AppR.id.listLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(AppR.id.permissionLayout).visibility = View.GONE
            requireView().findViewById<ProgressBar>(AppR.id.progressLayout).visibility = View.GONE
            bottomBar.visibility = View.VISIBLE
        }
        (requireView().findViewById<RecyclerListView>(AppR.id.listLayout).adapter as? MediaAdapter)?.forceUpdate()
        requireView().findViewById<RecyclerView>(AppR.id.rv_folders).adapter?.notifyDataSetChanged()
        updateFolders()
        // Called again because the permission state may have changed since the last call.
        initToolbarClick()
    }

    /**
     * Grows the toolbar by the status bar height and pads its top by the same amount, so the title
     * row keeps its height below the status bar. The cast requires the toolbar to sit in a
     * LinearLayout.
     */
    private fun initToolbar() {
        val toolbar = requireView().findViewById<ConstraintLayout>(AppR.id.toolBar)
        requireView().findViewById<ConstraintLayout>(AppR.id.toolBar).apply {
            layoutParams = (toolbar.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
                height += statusBarHeight
            }
        }
        requireView().findViewById<ImageView>(AppR.id.iv_arrow).setColorFilter(
            getColor(R.color.white50),
            PorterDuff.Mode.SRC_IN
        )
        requireView().findViewById<ConstraintLayout>(AppR.id.toolBar).setPadding(
            0, statusBarHeight, 0, 0
        )
        requireView().findViewById<TextView>(AppR.id.tv_title).text = getString(R.string.gallery_all_photos)
        // INVISIBLE hides the button but keeps its space in the layout.
        requireView().findViewById<ImageView>(AppR.id.iv_more).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(AppR.id.iv_close).setOnClickListener {
            finish()
        }
        initToolbarClick()
    }

    /**
     * Lets the folder list show its loading state while MediaController is still loading images.
     */
    private fun updateFolders() {
        foldersAdapter?.showLoading = MediaController.isImagesLoading
    }

    /**
     * Created on first use with the fragment's context and added to the content frame by
     * initBottomBar.
     */
    private val bottomBar: LinearLayout by lazy {
        LinearLayout(context)
    }

    /**
     * Builds the bottom bar as one row: a text column with the description and the pick counter,
     * followed by a 44dp continue button. The row is placed at the bottom of the content frame
     * with a height of 76dp.
     */
    private fun initBottomBar() {
        bottomBar.apply {
            horizontal()
            val padding = this@GalleryPickerFragment.dp(16)
            setPadding(padding, padding, padding, padding)
            setBackgroundResource(R.color.itemTitle)
        }
        // Keep the list above the bottom bar
        bottomBar.runOnDraw {
            requireView().findViewById<RecyclerListView>(AppR.id.listLayout).let {
                (it.layoutParams as FrameLayout.LayoutParams).apply {
                    bottomMargin = bottomBar.height

                }
            }
        }
        LinearLayout(context).apply {
            vertical()
            TextView(context).apply {
                text = descriptionText
                isSingleLine = true
                maxLines = 1
                setLines(1)
                ellipsize = TextUtils.TruncateAt.END
                if (!isInEditMode) {
                    typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
                }
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)
            }.let {
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
                addView(it, LinearLayout.LayoutParams(-1, -2))
            }
            bottomCounter.apply {
                isSingleLine = true
                maxLines = 1
                setLines(1)
                ellipsize = TextUtils.TruncateAt.END
                if (!isInEditMode) {
                    typeface = ResourcesCompat.getFont(context, R.font.roboto_regular)
                }
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)
                setPadding(0, this@GalleryPickerFragment.dp(2), 0, 0)
                setTextColor(getColor(R.color.white50))
            }.let {
                addView(it, LinearLayout.LayoutParams(-1, -2))
            }
        }.let {
            // With weight 1, the text column takes the width the 44dp button leaves in the row.
            bottomBar.addView(
                it,
                LinearLayout.LayoutParams(-1, -1, 1F)
            )
        }
        bottomBar.addView(
            IconView(context).apply {
                setBackgroundResource(R.drawable.ic_gallery_continue)
                setOnClickListenerWithLock {
                    // These checks run in the same order as in updateCounter, so the toast repeats
                    // what the counter already shows. For example, with minImages 3 and two photos
                    // picked, the toast reports 2 of a minimum of 3.
                    if (selectedCount == 0) {
                        toast(
                            getString(
                                R.string.toast_gallery_photos_count_to_pick,
                                slideShow.minImages,
                                slideShow.maxImages
                            )
                        )
                        return@setOnClickListenerWithLock
                    }
                    // Only photos count toward the minimum. With minImages 3, one photo and
                    // several videos still fail this check.
                    if (imageSelectedCount < slideShow.minImages) {
                        toast(
                            getString(R.string.toast_gallery_photos_picked_min, imageSelectedCount,
                                slideShow.minImages
                            )
                        )
                        return@setOnClickListenerWithLock
                    }
                    val photos = selected.map {
                        it.uri.toString()
                    }.toList()
                    // If currently wait for open preview already do not open it one more time
                    if (waitOpenPreview) {
                        return@setOnClickListenerWithLock
                    }
                    // Wait for background executor will create images of all photos
                    waitOpenPreview = true
                    // Opens the editor at once if every pick is already prepared. Otherwise the
                    // splash stays up until imagePrepared retries.
                    openPreview()
                }
            },
            LinearLayout.LayoutParams(
                dp(44), dp(44)
            )
        )
        requireView().findViewById<cool.blaster.ui.widget.FrameLayout>(AppR.id.content)
            .addView(bottomBar, cool.blaster.ui.widget.FrameLayout.LayoutParams(-1, dp(76), Gravity.BOTTOM))
        // bottomCounter was filled into the bar above, so its first text can be set now.
        updateCounter()
    }

    /**
     * Re-checks only while the permission screen is shown, so a permission granted in system
     * settings updates the screen when the user returns.
     */
    override fun onResume() {
        super.onResume()
        if (requireView().findViewById<LinearLayout>(AppR.id.permissionLayout).visibility == View.VISIBLE) {
            updateState()
        }
    }

    /**
     * Without storage permission, the arrow is hidden and the toolbar click handler is removed.
     * With permission, a toolbar click toggles the folder list.
     */
    private fun initToolbarClick() {
        val showTitle = isStoragePermission()
        requireView().findViewById<ImageView>(AppR.id.iv_arrow).visibility = if (showTitle) View.VISIBLE else View.GONE
        if (!showTitle) {
            requireView().findViewById<ConstraintLayout>(AppR.id.toolBar).setOnClickListener(null)
        } else {
            requireView().findViewById<ConstraintLayout>(AppR.id.toolBar).setOnClickListener {
                if (requireView().findViewById<View>(AppR.id.ll_folders).visibility != View.VISIBLE) {
                    showFolders()
                } else {
                    hideFolders()
                }
            }
        }
    }

    /**
     * Created on first use. initBottomBar places it in the bar, and updateCounter sets its text.
     */
    private val bottomCounter: TextView by lazy {
        TextView(context)
    }

    /**
     * Picks one of three messages. For example, with minImages 3 and maxImages 10: nothing picked
     * gives the 3 to 10 hint, two photos give 2 of a minimum of 3, and four photos give 4 of 10.
     */
    private fun updateCounter() {
        bottomCounter.text = if (selectedCount == 0) {
            getString(R.string.toast_gallery_photos_count_to_pick, slideShow.minImages,
                slideShow.maxImages)
        } else if (imageSelectedCount < slideShow.minImages) {
            getString(R.string.toast_gallery_photos_picked_min,
                imageSelectedCount, slideShow.minImages)
        } else {
            getString(R.string.gallery_photos_picked, selectedCount, slideShow.maxImages)
        }
    }

    /**
     * The folder overlay starts fully transparent, and a tap on its background closes it. Choosing
     * a folder filters the grid, scrolls to the top, marks the folder in the list, sets the title
     * and closes the overlay.
     */
    private fun initFoldersView() {
        requireView().findViewById<View>(AppR.id.ll_folders).apply {
            alpha = 0F
        }
        requireView().findViewById<View>(AppR.id.ll_folders).setOnClickListener {
            hideFolders()
        }
        requireView().findViewById<RecyclerView>(AppR.id.rv_folders).apply {
            adapter = foldersAdapter
            itemAnimator = null
            layoutManager = LinearLayoutManager(requireActivity())
        }
        foldersAdapter?.onFolderSelectedListener = {
            requireView().findViewById<RecyclerListView>(AppR.id.listLayout).apply {
                (adapter as? MediaAdapter)?.updateFilter(it.mediaFilter)
                scrollToPosition(0)
            }
            foldersAdapter?.selectedFilter = it.mediaFilter
            requireView().findViewById<TextView>(AppR.id.tv_title).text = it.mediaFilter.getTitle(MediaController.PHOTO)
            hideFolders()
        }
    }

    override val swipeType: Fragment.SwipeType
        get() = Fragment.SwipeType.LEFT

    /**
     * Cancels animations and removes both observers before the view is torn down, so no
     * notification can reach requireView after that.
     */
    override fun onDestroyView() {
        foldersAnimator.cancel()
        NotificationCenter.apply {
            removeObserver(this@GalleryPickerFragment, NotificationCenter.localImagesLoaded)
            removeObserver(this@GalleryPickerFragment, NotificationCenter.imagePrepared)
        }
        super.onDestroyView()
    }

    /**
     * An empty permissions array means the request ended without an answer, so it returns before
     * grantResults[0] is read.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        if (permissions.isEmpty()) {
            return
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which belongs to WRITE_EXTERNAL_STORAGE in the request
        // above.
        if (requestCode == GalleryFragment.PERMISSION_RESULT && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // This starts media loading. Later state changes arrive as localImagesLoaded events.
            MediaController.init("GalleryPickerFragment.onRequestPermissionsResult")
            initToolbarClick()
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openAppSettings()
        }
    }

    /**
     * localImagesLoaded rebuilds the whole screen. imagePrepared stores the result and, if
     * continue was pressed, tries to open the editor again.
     */
    override fun didReceivedNotification(event: Int, vararg args: Any) {
        if (event == NotificationCenter.localImagesLoaded) {
            updateState()
        } else if (event == NotificationCenter.imagePrepared) {
            // Event imagePrepared must carry a PreparedImage as its first argument.
            val image = args[0] as VideoRenderWorker.PreparedImage
            // Starts loading the prepared image through Application before the editor needs it.
            Application.prefetchImage(uri = image.uri)
            selectedPrepared.add(image)
            // Before continue is pressed, prepared images are only stored.
            if (waitOpenPreview) {
                openPreview()
            }
        }
    }

    /**
     * Shows the splash on every call; once every selected entry has a prepared image it hides it
     * and opens the editor with the slideshow and those images.
     */
    private fun openPreview() {
        showSplash(true)
        // Maps each pick to the uri of its prepared image, keeping the pick order, and drops picks
        // that have no prepared image yet.
        val pickedImages = selected.map {
            val prepared = findPreparedImage(it.uri)
            prepared ?: return@map null
            prepared.uri.toString()
        }.filterNotNull().toList()
        // For example, with 5 picks of which 3 are prepared, 3 differs from 5, so the splash stays
        // and the next imagePrepared calls this method again.
        if (pickedImages.size != selected.size) {
            // Files still creating so wait for them
            return
        } else {
            hideSplash(true)
            waitOpenPreview = false
            // Passes the editor the cached slideshow file, the multi-video tab, the slideshow and
            // the prepared image uris in pick order.
            addFragment(EditorFragment.newInstance(Uri.fromFile(slideShow.cachedFile), CreateCardFragment.TAB_MULTI_VIDEO, true, null, null, slideShow, ArrayList(pickedImages), null))
        }
    }

    /**
     * Hides the folder list through the shared animator, using the same four views that
     * showFolders uses.
     */
    private fun hideFolders() {
        foldersAnimator.hideFoldersList(
            requireView().findViewById<ImageView>(AppR.id.iv_close),
            requireView().findViewById<ImageView>(AppR.id.iv_more),
            requireView().findViewById<ImageView>(AppR.id.iv_arrow),
            requireView().findViewById<View>(AppR.id.ll_folders),
        )
    }

    /**
     * Shows the folder list through the shared animator.
     */
    private fun showFolders() {
        foldersAnimator.showFoldersList(
            requireView().findViewById<ImageView>(AppR.id.iv_close),
            requireView().findViewById<ImageView>(AppR.id.iv_more),
            requireView().findViewById<ImageView>(AppR.id.iv_arrow),
            requireView().findViewById<View>(AppR.id.ll_folders),
        )
    }

    /**
     * Matches by file name: a prepared image belongs to a pick when its fileName equals the name
     * nameById builds from the pick's uri and the slideshow id. If several entries match, the
     * first added is returned.
     */
    private fun findPreparedImage(uri: Uri): VideoRenderWorker.PreparedImage? {
        return selectedPrepared.find { it.fileName == uri.nameById(slideShow.id) }
    }

    override fun contentResId(): Int {
        return R.layout.fragment_gallery
    }

    /**
     * Inner class so it can read selected when binding cells. It holds a filtered snapshot of
     * MediaController.images, which changes only through updateFilter or forceUpdate.
     */
    inner class MediaAdapter: RecyclerView.Adapter<RecyclerListView.Holder>() {

        private var filter: MediaController.MediaFileFilter = MediaController.MediaFileFilter.All

        /**
         * Built when the adapter is created, using the All filter.
         */
        var data = getList()
            private set

        /**
         * View type 2 becomes a full-width loading footer. Every other type becomes a MediaCell.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerListView.Holder {
            return run {
                if (viewType == 2) {
                    FooterProgress(parent.context).apply {
                        layoutParams = RecyclerView.LayoutParams(-1, -2)
                    }
                } else {
                    MediaCell(parent.context)
                }
            }.let {
                RecyclerListView.Holder(it)
            }
        }

        /**
         * For example, with 30 entries while loading, the count is 31 and position 30 is the
         * footer.
         */
        override fun getItemCount(): Int {
            // Footer size if needed
            val size = data.size
            val footerCount = if (isFooterLoading()) 1 else 0
            return size + footerCount
        }

        override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
            // Guards against binding a holder that has no position.
            if (position == RecyclerView.NO_POSITION) {
                return
            }
            // Footer holders have nothing to bind.
            if (holder.itemView is MediaCell) {
                val entry = data[position]
                (holder.itemView as MediaCell).bind(entry, selected.indexOf(entry) != -1)
            }
        }

        /**
         * Choosing the current filter again does nothing and keeps the scroll data as it is.
         */
        fun updateFilter(newFilter: MediaController.MediaFileFilter) {
            if (filter == newFilter) {
                return
            }
            filter = newFilter
            data = getList()
            notifyDataSetChanged()
        }

        fun forceUpdate() {
            data = getList()
            notifyDataSetChanged()
        }

        /**
         * The footer shows during a first load or while more images are being loaded.
         */
        private fun isFooterLoading(): Boolean {
            return MediaController.isImagesLoading
                    || MediaController.isOffsetImagesLoading
        }

        /**
         * All returns whatever MediaController.images returns. ByParentFolder returns a new list
         * of the entries that the filter accepts.
         */
        private fun getList(): List<MediaController.MediaEntry> {
            val list = MediaController.images
            val newList = when (val filter = filter) {
                is MediaController.MediaFileFilter.All -> {
                    list
                }
                is MediaController.MediaFileFilter.ByParentFolder -> {
                    list.filter { filter.filter(it) }
                }
            }
            return newList
        }

        /**
         * Positions inside data are cells. A position past the end is the footer only while
         * loading is in progress.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position < data.size) {
                1
            } else {
                if (isFooterLoading()) {
                    2
                } else {
                    1
                }
            }
        }
    }

    /**
     * Collects the slideshow and description text for a new fragment.
     */
    class Builder {

        private var slideShow: Slideshow? = null

        private var descriptionText: String? = null

        fun setSlideShow(slide: Slideshow): Builder {
            this.slideShow = slide
            return this
        }

        fun setDescriptionText(text: String?): Builder {
            this.descriptionText = text
            return this
        }

        /**
         * Builds the fragment, which may throw, and adds it to the given activity.
         */
        fun go(activity: MainActivity) {
            activity.addFragment(build())
        }

        /**
         * Throws if the description is null or blank, or if no slideshow was set. If the
         * slideshow's cached video file does not exist, a download is started before the arguments
         * are packed.
         */
        fun build(): GalleryPickerFragment {
            if (descriptionText.isNullOrBlank()) {
                throw RuntimeException("Bio text can not be empty")
            }
            val slideShow = slideShow
            slideShow ?: throw RuntimeException("Slideshow data can not be empty")
            if (!slideShow.cachedFile.existFix()) {
                VideoRenderWorker.downloadSlideshowVideo(slideShow)
            }
            return GalleryPickerFragment().apply {
                arguments = Bundle().apply {
                    putString(DESCRIPTION_ARG, this@Builder.descriptionText)
                    putParcelable(SLIDE_SHOW_ARG, slideShow)
                }
            }
        }
    }

    /**
     * Argument keys shared by Builder.build, which writes them, and the lazy fields, which read
     * them.
     */
    companion object {

        private const val DESCRIPTION_ARG = "description"

        private const val SLIDE_SHOW_ARG = "slide_show"
    }
}
