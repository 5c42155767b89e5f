/*
 * Shows a grid of the device's images or videos, chosen by a media type argument, and opens the
 * picked item in the editor. onViewAvailable wires the grid, the folder panel and the
 * NotificationCenter observers, then initLayout picks one of four states (loading, permission,
 * empty or grid) from MediaController's shared lists and loading flags. Load notifications rerun
 * initLayout, and choosing a folder filters the grid adapter. Items tapped in the grid or returned
 * from the system picker go through previewMedia, which checks a minimum length for videos before
 * opening the editor. Observers added in onViewAvailable are removed in onDestroyView, so the two
 * calls must stay paired.
 */
package cool.blaster.ui.gallery

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.api.data.Tag
import cool.blaster.app.Fragment
import cool.blaster.app.MediaController
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R
import cool.blaster.ui.adapter.GalleryPickerFoldersAdapter
import cool.blaster.ui.adapter.MediaAdapter
import cool.blaster.ui.camera.CreateCardFragment
import cool.blaster.ui.editor.EditorFragment
import cool.blaster.ui.helpers.MarginItemDecoration
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.dp
import cool.blaster.util.getImageRealPath
import cool.blaster.util.getVideoRealPath
import cool.blaster.util.loge
import cool.blaster.util.logEvent
import cool.blaster.util.openAppSettings
import cool.blaster.util.setOnClickListenerWithLock
import cool.blaster.util.statusBarHeight
import cool.blaster.util.toast
import cool.video.VideoInfo
import java.io.File

/**
 * Lets the user pick an image or a video from the gallery and opens it in the editor.
 */
class GalleryFragment : Fragment(),
                        NotificationCenter.NotificationCenterDelegate,
                        RecyclerListView.OnItemClickListener {

    // MediaController.PHOTO = images, MediaController.VIDEO = videos
    private var type = 3
    /**
     * Read from the arguments and passed on to the editor only when a video is opened, both from
     * previewMedia and from a videoEngineResized notification.
     */
    private var hashtag: Tag? = null
    /**
     * Built in onCreate for the current type, attached to the grid in onViewAvailable and read by
     * onItemClick to find the tapped entry.
     */
    private var adapter: MediaAdapter? = null
    /**
     * Its showLoading flag is kept in step with MediaController's loading state by updateFolders.
     */
    private var foldersAdapter: GalleryPickerFoldersAdapter? = null
    /**
     * Drives the show and hide animation of the folder panel and is cancelled in onDestroyView.
     */
    private val foldersAnimator = GalleryFoldersAnimator()
    /**
     * Compared with the first argument of a videoEngineResized notification; only a matching id
     * opens the editor.
     */
    private var videoProcessId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The field initializer is always replaced here; a missing argument falls back to PHOTO.
        type = requireArguments().getInt(MEDIA_TYPE_KEY, MediaController.PHOTO)
        // The key must match the one written in newInstance, or the tag reads back as null.
        hashtag = requireArguments().getParcelable("createCardFragment.tag")
        // Both adapters take the type, so they must be created after it has been read.
        adapter = MediaAdapter(type)
        foldersAdapter = GalleryPickerFoldersAdapter(type)
    }

    override fun changeLastFragment() {
        super.changeLastFragment()
        // Switches the status bar style depending on whether this fragment is currently the last
        // one.
        toggleStyleStatusBar(!isLastFragment())
    }

    /**
     * Swipe gestures are turned off for this screen.
     */
    override val swipeType: Fragment.SwipeType
        get() = SwipeType.NONE

    private fun initLayout() {
        // The checks run in priority order: loading, then missing permission, then empty list,
        // then the grid. Each branch shows exactly one of the four layouts and hides the rest. A
        // type other than PHOTO or VIDEO can only reach the permission or grid branch.
        if (type == MediaController.PHOTO && MediaController.isImagesLoading ||
                type == MediaController.VIDEO && MediaController.isVideosLoading
        ) {
            requireView()
                    .findViewById<View>(R.id.progressLayout).visibility = View.VISIBLE
            requireView()
                    .findViewById<View>(R.id.emptyList).visibility = View.GONE
            requireView()
                    .findViewById<View>(R.id.permissionLayout).visibility = View.GONE
            requireView()
                    .findViewById<View>(R.id.listLayout).visibility = View.GONE
        } else if (!isStoragePermission()) {
            requireView().findViewById<View>(R.id.emptyList).visibility = View.GONE
            requireView().findViewById<View>(R.id.permissionLayout).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.listLayout).visibility = View.GONE
            requireView().findViewById<View>(R.id.progressLayout).visibility = View.GONE
        } else if (type == MediaController.PHOTO && MediaController.images.isEmpty() || type == MediaController.VIDEO && MediaController.videos.isEmpty()) {
            requireView()
                    .findViewById<View>(R.id.emptyList).visibility = View.VISIBLE
            requireView()
                    .findViewById<View>(R.id.permissionLayout).visibility = View.GONE
            requireView()
                    .findViewById<View>(R.id.listLayout).visibility = View.GONE
            requireView().findViewById<View>(R.id.progressLayout).visibility = View.GONE
        } else {
            requireView()
                    .findViewById<View>(R.id.emptyList).visibility = View.GONE
            requireView()
                    .findViewById<View>(R.id.listLayout).visibility = View.VISIBLE
            requireView()
                    .findViewById<View>(R.id.permissionLayout).visibility = View.GONE
            requireView()
                    .findViewById<View>(R.id.progressLayout).visibility = View.GONE
        }

        // Runs 50 ms later, after the visibility changes; the view check returns early if the view
        // was destroyed in the meantime, because requireView would throw.
        requireView().findViewById<View>(R.id.listLayout).postDelayed({
            if (view == null) return@postDelayed
            // The adapter is read back from the RecyclerView; if it is not a MediaAdapter, the
            // safe cast gives null and forceUpdate is skipped.
            val innerAdapter =
                    requireView().findViewById<RecyclerView?>(R.id.listLayout)?.adapter as? MediaAdapter
            innerAdapter?.forceUpdate()

            // Rerun on every layout pass so the folder spinner and the toolbar arrow follow the
            // current loading and permission state.
            updateFolders()
            initToolbarClick()
        }, 50)
    }

    override fun onItemClick(
        view: View,
        position: Int
    ) {
        // Returns silently when there is no adapter or no item at the position.
        val item = adapter?.getItem(position) ?: return

        // Videos pass their own duration, while images pass 0.
        if (item is MediaController.VideoEntry) {
            previewMedia(
                    item.type,
                    item.uri,
                    item.duration.toLong(),
                    item.width,
                    item.height
            )
        } else if (item  is MediaController.ImageEntry) {
            previewMedia(
                    item.type,
                    item.uri,
                    0L,
                    item.width,
                    item.height
            )
        }
    }

    private fun updateFolders() {
        when (type) {
            // Only PHOTO and VIDEO update the flag; any other type leaves showLoading as it was.
            MediaController.PHOTO -> foldersAdapter?.showLoading = MediaController.isImagesLoading

            MediaController.VIDEO -> foldersAdapter?.showLoading = MediaController.isVideosLoading
        }
    }

    private fun previewMedia(
            type: Int,
            uri: Uri,
            duration: Long,
            width: Int,
            height: Int
    ) {
        // Only VIDEO goes through the length check and carries the hashtag; every other type opens
        // the photo editor with empty text and the currently selected colour.
        if (type == MediaController.VIDEO) {
            // The editor is added only when the check passes; a short video just shows a toast.
            checkMinVideoDuration(uri) {
                val fragment = EditorFragment.newInstance(
                        uri,
                        CreateCardFragment.TAB_MULTI_VIDEO,
                        true,
                        null,
                        this.hashtag
                )
                addFragment(fragment)
            }
        } else  {
            val fragment = EditorFragment.newInstancePhotoBio(
                    uri,
                    true,
                    EditorFragment.TextInfo("", CreateCardFragment.colorIdSelected)
            )
            addFragment(fragment)
        }
    }

    override fun onViewAvailable(
        view: View,
        savedInstanceState: Bundle?
    ) {
        initToolbar()
        initFoldersView()
        requireView().findViewById<RecyclerView>(R.id.listLayout).adapter = adapter
        // The grid has 3 columns, which must equal the full-row span returned below.
        val manager = requireView().findViewById<RecyclerListView>(R.id.listLayout).setGridLayoutManager(3)

        // Split the grid into 3 columns
        // Items of view type 2 take the full row
        manager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Example: a position whose view type is 2 gets span 3 and fills its row, while
                // other items take 1 of 3 columns; with no adapter every item takes 1.
                return if (adapter != null && adapter!!.getItemViewType(position) == 2) 3 else 1
            }
        })
        // Adds spacing of 1.5 dp between grid cells.
        requireView().findViewById<RecyclerListView>(R.id.listLayout).addItemDecoration(
                MarginItemDecoration(
                        dp(1.5f),
                        true
                )
        )
        requireView().findViewById<RecyclerListView>(R.id.listLayout).setOnItemClickListener(this)
        // Asks for both storage permissions; the answer arrives in onRequestPermissionsResult
        // under PERMISSION_RESULT.
        requireView().findViewById<AppCompatButton>(R.id.galleryAccess).setOnClickListener { v ->
            logEvent("access_gallery")
            requestPermissions(
                    arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    PERMISSION_RESULT
            )
        }

        // Each observer added here is removed in onDestroyView; a left-over observer would reach a
        // fragment without a view, where requireView throws.
        with (NotificationCenter) {
            addObserver(this@GalleryFragment, NotificationCenter.localImagesLoaded)
            addObserver(this@GalleryFragment, NotificationCenter.localVideosLoaded)
            addObserver(
                    this@GalleryFragment,
                    NotificationCenter.videoEngineResized
            )
        }

        // Called last, so the adapter is already attached when its delayed block looks for the
        // MediaAdapter.
        initLayout()
    }

    override fun onBackPressed(): Boolean {
        // The null check covers a layout without the panel. When the panel is open, Back only
        // closes it and false is returned; otherwise true is returned.
        if (requireView().findViewById<View?>(R.id.ll_folders) != null &&
                requireView().findViewById<View>(R.id.ll_folders).visibility == View.VISIBLE
        ) {
            hideFolders()
            return false
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // Checks again only while the permission screen is shown, for example when the user comes
        // back from app settings after granting access.
        if (requireView().findViewById<View>(R.id.permissionLayout).visibility == View.VISIBLE) {
            initLayout()
        }
    }

    override fun onDestroyView() {
        // Stops any running panel animation before the views it animates go away.
        foldersAnimator.cancel()

        with (NotificationCenter) {
            removeObserver(this@GalleryFragment, NotificationCenter.localImagesLoaded)
            removeObserver(this@GalleryFragment, NotificationCenter.localVideosLoaded)
            removeObserver(
                    this@GalleryFragment,
                    NotificationCenter.videoEngineResized
            )
        }

        super.onDestroyView()
    }

    companion object {
        private const val MEDIA_TYPE_KEY = "media_type"
        /**
         * 3000 ms, i.e. 3 seconds; shorter videos are rejected by checkMinVideoDuration.
         */
        private const val MIN_VIDEO_DURATION_MS = 3_000L
        /**
         * Shared by the image and the video picker; onActivityResult tells them apart by this
         * fragment's type.
         */
        const val GALLERY_REQUEST_CODE = 944

        /**
         * Request code for the storage permission needed to show the gallery
         */
        const val PERMISSION_RESULT = 9494

        /**
         * Writes the type and the optional tag under the keys that onCreate reads back.
         */
        fun newInstance(
                mediaType: Int,
                tag: Tag? = null
        ): GalleryFragment {
            val fragment = GalleryFragment()
            val bundle = Bundle()
            bundle.putInt(MEDIA_TYPE_KEY, mediaType)
            bundle.putParcelable("createCardFragment.tag", tag)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun initToolbar() {
        val toolBar = requireView().findViewById<ConstraintLayout>(R.id.toolBar)
        // The cast requires the toolbar's layout params to be LinearLayout.LayoutParams; the
        // height grows by the status bar height and the same amount of top padding follows, so the
        // content sits below the status bar.
        toolBar.layoutParams = (toolBar.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            height += statusBarHeight
        }
        requireView().findViewById<ConstraintLayout>(R.id.toolBar).setPadding(0, statusBarHeight, 0, 0)

        // Any type other than PHOTO gets the videos title.
        if (type == MediaController.PHOTO) {
            requireView().findViewById<TextView>(R.id.tv_title).text = getString(cool.blaster.R.string.gallery_all_photos)
        } else {
            requireView().findViewById<TextView>(R.id.tv_title).text = getString(cool.blaster.R.string.gallery_all_videos)
        }
        requireView().findViewById<ImageView>(R.id.iv_arrow)
                .setColorFilter(
                        getColor(cool.blaster.R.color.white50),
                        PorterDuff.Mode.SRC_IN
                )

        // Without permission this asks for it; with permission it opens the system picker, and
        // every type except VIDEO gets the image picker.
        requireView().findViewById<ImageView>(R.id.iv_more).setOnClickListenerWithLock {
            if (!isStoragePermission()) {
                requestPermissions(
                        arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        ),
                        PERMISSION_RESULT
                )
            } else if (type == MediaController.VIDEO) {
                selectVideo()
            } else {
                selectImage()
            }
        }
        // The safe call skips the listener when the layout has no close button.
        requireView().findViewById<View>(R.id.iv_close)?.setOnClickListener { finish() }

        // Sets the toolbar click and arrow visibility to match the current permission.
        initToolbarClick()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An interrupted request can deliver empty arrays; returning here keeps grantResults[0]
        // from being read.
        if (permissions.isEmpty()) return

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result, the write permission, decides the outcome.
        if (requestCode == PERMISSION_RESULT && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The layout is not redrawn here; it changes when a load notification or onResume
            // calls initLayout.
            MediaController.init("GalleryFragment.onRequestPermissionsResult")
            initToolbarClick()
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
        ) {
            openAppSettings()
        }
    }

    private fun initToolbarClick() {
        // Returns early when the layout has no arrow view.
        if (requireView().findViewById<View>(R.id.iv_arrow) == null) return

        val hasPermissions = isStoragePermission()
        requireView().findViewById<View>(R.id.iv_arrow).visibility =
                if (hasPermissions) View.VISIBLE else View.GONE
        if (!hasPermissions) {
            // Without permission the toolbar loses its click, so the folder panel cannot be
            // opened.
            requireView().findViewById<View>(R.id.toolBar).setOnClickListener(null)
        } else {
            requireView().findViewById<View>(R.id.toolBar).setOnClickListener {
                // Opens or closes the folder panel depending on whether it is visible now.
                if (requireView().findViewById<View>(R.id.ll_folders).visibility != View.VISIBLE) {
                    showFolders()
                } else {
                    hideFolders()
                }
            }
        }
    }

    override fun didReceivedNotification(
        id: Int,
        vararg args: Any
    ) {
        // Load notifications count only for the matching type; videoEngineResized is handled for
        // any type.
        if (id == NotificationCenter.localImagesLoaded && type == MediaController.PHOTO) {
            // Images were loaded
            initLayout()
        } else if (id == NotificationCenter.localVideosLoaded && type == MediaController.VIDEO) {
            // Videos were loaded
            initLayout()
        } else if (id == NotificationCenter.videoEngineResized) {
            // A processed video is ready: args are the process id and the resulting Uri
            hideSplash(true)

            // The splash is hidden before the id check, so a notification for another process
            // still hides it.
            if (args.size > 1 && args[0].toString() == videoProcessId) {
                // A second argument that is not a Uri would throw here.
                val uri = args[1] as Uri
                val fragment = EditorFragment.newInstance(
                        uri,
                        CreateCardFragment.TAB_MULTI_VIDEO,
                        true,
                        null,
                        this.hashtag
                )
                addFragment(fragment)
            }
        }
    }

    private fun initFoldersView() {
        // The panel starts transparent, and a tap on its own area closes it.
        requireView().findViewById<View>(R.id.ll_folders).alpha = 0f
        requireView().findViewById<View>(R.id.ll_folders).setOnClickListener { hideFolders() }

        val foldersList: RecyclerView = requireView().findViewById(R.id.rv_folders)
        foldersList.adapter = foldersAdapter
        // No item animator, so selection updates redraw without change animations.
        foldersList.itemAnimator = null
        foldersList.layoutManager = LinearLayoutManager(requireActivity())

        // A chosen folder filters the grid, scrolls it to the top, marks the selection, updates
        // the title and closes the panel.
        foldersAdapter?.onFolderSelectedListener = { folder: MediaController.MediaFolder ->
            adapter?.updateFilter(folder.mediaFilter)

            requireView().findViewById<RecyclerListView>(R.id.listLayout).scrollToPosition(0)

            foldersAdapter?.selectedFilter = folder.mediaFilter
            requireView().findViewById<TextView>(R.id.tv_title).text =
                    folder.mediaFilter.getTitle(this.type)
            hideFolders()
        }
    }

    private fun selectImage() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        // Narrows the pick to the listed JPEG and PNG MIME types.
        photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png", "image/jpg"))
        try {
            startActivityForResult(
                    photoPickerIntent,
                    GALLERY_REQUEST_CODE
            )
        } catch (exception: SecurityException) {
            loge(
                    message = "Couldn't open image from the gallery",
                    throwable = exception
            )
            toast(cool.blaster.R.string.toast_error_internal)
        }
    }

    private fun selectVideo() {
        var intent = Intent(Intent.ACTION_PICK)
        intent.type = "video/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("video/*"))
        val picturesDirectoryPath =
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        try {
            startActivityForResult(
                    intent,
                    GALLERY_REQUEST_CODE
            )
        } catch (exception: ActivityNotFoundException) {
            toast(cool.blaster.R.string.toast_error_internal)
            requireView().findViewById<View>(R.id.iv_more)
                    .setOnClickListener(null)
        } catch (exception: SecurityException) {
            loge(
                    message = "Couldn't open image from the gallery",
                    throwable = exception
            )
            toast(cool.blaster.R.string.toast_error_internal)
        }
    }

    /**
     * Hiding and showing pass the same four views, so the animator handles the buttons, the arrow
     * and the panel together.
     */
    private fun hideFolders() = foldersAnimator.hideFoldersList(
		       requireView().findViewById<ImageView>(R.id.iv_close),
		       requireView().findViewById<ImageView>(R.id.iv_more),
		       requireView().findViewById<ImageView>(R.id.iv_arrow),
		       requireView().findViewById<View>(R.id.ll_folders)
		    )

    private fun showFolders() = foldersAnimator.showFoldersList(
		       requireView().findViewById<ImageView>(R.id.iv_close),
		       requireView().findViewById<ImageView>(R.id.iv_more),
		       requireView().findViewById<ImageView>(R.id.iv_arrow),
		       requireView().findViewById<View>(R.id.ll_folders)
		    )

    /**
     * Videos must be at least 3 seconds long.
     */
    private fun checkMinVideoDuration(
        uri: Uri,
        function: () -> Unit
    ) {
        // The result is compared directly with MIN_VIDEO_DURATION_MS, so both must use the same
        // unit; for example, 2999 is rejected and 3000 passes.
        val duration = VideoInfo.getVideoDuration(uri)
        if (duration < MIN_VIDEO_DURATION_MS) {
            toast(cool.blaster.R.string.toast_video_duration_min)
        } else {
            function()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Needs the picker request code and a non-null data URI; the result code is not examined.
        if (requestCode == GALLERY_REQUEST_CODE && data != null && data.data != null) {
            if (this.type == MediaController.VIDEO) {
                // The content URI is turned into a file path, with a null path falling back to an
                // empty string; the editor opens only if that file exists.
                val path = File(if (data.data == null) "" else data.data!!.getVideoRealPath(
                        requireActivity()
                ) ?: "")
                if (path.exists()) {
                    val uri = Uri.fromFile(path)
                    // The length is checked here and again in previewMedia, so a valid video is
                    // read twice.
                    checkMinVideoDuration(uri) {
                        previewMedia(
                                MediaController.VIDEO,
                                Uri.fromFile(path),
                                0L, 1000, 100
                        )
                    }
                }
            } else if (this.type == MediaController.PHOTO) {
                val path = File(if (data.data == null) "" else data.data!!.getImageRealPath(
                        requireActivity()
                ) ?: "")
                if (path.exists()) {
                    val uri = Uri.fromFile(path)
                    // Images go to the editor without any length check.
                    previewMedia(
                            MediaController.PHOTO,
                            uri,
                            0L,
                            1000,
                            1000
                    )
                }
            }
        }
    }

    /**
     * The layout this fragment inflates, which must contain every view id looked up above.
     */
    override fun contentResId(): Int = cool.blaster.R.layout.fragment_gallery
}
