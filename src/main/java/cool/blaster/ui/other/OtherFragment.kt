/*
 * Builds a settings-style screen: a toolbar above a RecyclerListView whose rows come from the
 * items list, which init fills once per instance. The Adapter picks each row's view by item type
 * and binds action rows from their ActionItem. Taps go to onClickAction, which chooses a handler
 * by the row's icon resource and opens dialogs, external apps or the profile visibility request.
 * Two NotificationCenter observers are registered in onViewAvailable and removed in onDestroyView;
 * while registered, they update the first row. The items list and the in-flight
 * profileVisibilityRequest are the state these methods share.
 */
package cool.blaster.ui.other

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.API
import cool.blaster.api.ApiError
import cool.blaster.api.data.UserData
import cool.blaster.api.method.ProfileVisibilityRequest
import cool.blaster.app.AccountManager
import cool.blaster.app.Fragment
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.feed.FeedManager
import cool.blaster.ui.other.widget.ActionView
import cool.blaster.ui.other.widget.BlasterView
import cool.blaster.ui.other.widget.DeleteAccountView
import cool.blaster.ui.other.widget.DividerView
import cool.blaster.ui.other.widget.HyperBlasterView
import cool.blaster.ui.other.widget.ShareDialog
import cool.blaster.ui.other.widget.SpaceView
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.ui.widget.Toolbar
import cool.blaster.ui.widget.bottom_sheet.AcceptDialog
import cool.blaster.util.contactMeDialog
import cool.blaster.util.existFix
import cool.blaster.util.isNeedShowVkBtn
import cool.blaster.util.isRuzke
import cool.blaster.util.openFb
import cool.blaster.util.openInstagram
import cool.blaster.util.openTelegramChat
import cool.blaster.util.openVk
import cool.blaster.util.postUI
import cool.blaster.util.toast
import cool.camera.Blaster
import java.io.File

class OtherFragment : Fragment(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Holds the running visibility request so that taps made while it is active are ignored; the
     * callback sets it back to null on both success and failure, which allows a new attempt.
     */
    private var profileVisibilityRequest: ProfileVisibilityRequest? = null

    /**
     * Rows in display order. The adapter and the click listener both index this list by adapter
     * position, so any change to it must be followed by the matching notify call.
     */
    val items = ArrayList<Item>()

    /**
     * Confirming calls changeProfileVisibility(true) but does not dismiss the dialog itself; the
     * dialog shows loading and closes only on a successful response.
     */
    private val hideAccountDialog by lazy {
        AcceptDialog(context, AcceptDialog.OnItemClickListener { option, dialog ->
            changeProfileVisibility(true)
        }).also {
            it.setIcon(R.drawable.ic_other_pause)
            it.setTitleRes(R.string.settings_acc_pause)
            it.setDescRes(R.string.settings_acc_pause_desc)
            it.setRedRes(R.string.general_confirm)
            it.setBlueRes(R.string.general_cancel)
        }
    }

    /**
     * Confirming opens the deletion form through deleteAccount and then dismisses the dialog at
     * once, whether or not the form could be opened.
     */
    val deleteAccountDialog by lazy {
        AcceptDialog(context, AcceptDialog.OnItemClickListener { option, dialog ->
            deleteAccount()
            dialog.dismiss()
        }).also {
            it.setIcon(R.drawable.ic_actions_block)
            it.setTitleRes(R.string.settings_acc_delete)
            it.setDescRes(R.string.settings_acc_delete_desc)
            it.setRedRes(R.string.general_continue)
            it.setBlueRes(R.string.general_cancel)
        }
    }

    /**
     * If the video is already saved in the public folder, it is shared directly. Otherwise it is
     * downloaded from link under a splash screen and shared after the download.
     */
    private val shareDialog by lazy {
        ShareDialog(context) {

            val storiesFile = File(Blaster.getPublicFolder(true), "share_blaster.mp4")
            if (storiesFile.existFix()) {
                shareInstagramStories(storiesFile)
            } else {
                showSplash(true)

                // The download runs off the main thread; postUI brings the splash removal and the
                // activity start back to the UI thread.
                Blaster.runInBackground {
                    API.download(link, storiesFile)
                    postUI {
                        hideSplash(true)
                        shareInstagramStories(storiesFile)
                    }
                }
            }
        }
    }

    /**
     * Action rows are cast and passed to onClickAction, and delete rows open the confirm dialog.
     * Taps on dividers, spaces and banner rows do nothing.
     */
    private val listView by lazy {
        val listView = RecyclerListView(context).also {
            it.setVerticalManger()
            it.adapter = Adapter()
            it.setOnItemClickListener { view, position ->
                val item = items[position]
                when (item.type) {
                    TYPE_ACTION -> onClickAction(view as ActionView, item as ActionItem)
                    TYPE_DELETE_BUTTON -> deleteAccountDialog.show()
                }
            }
        }
        listView
    }
    private val toolBar by lazy {
        val toolBar = Toolbar(context).also {
            it.setBackgroundColor(Color.WHITE)
            it.setTitleColorRes(R.color.title)
            it.setTitle(R.string.report_reason_other)
            it.setNavigationIcon(R.drawable.ic_page_close)
            it.setGravity(Gravity.CENTER)
            // INVISIBLE keeps the icon's layout space, unlike GONE.
            it.optionsIcon.visibility = View.INVISIBLE
        }
        toolBar
    }

    /**
     * The VK row is added only when isNeedShowVkBtn is true, so the positions of every later row
     * move by one depending on that check.
     */
    init {
        items.add(Item(TYPE_DIVIDER))
        items.add(Item(TYPE_SPACE))
        items.add(
            ActionItem(
                R.string.settings_restore_purchases, R.drawable.ic_other_restore_purchases
            )
        )
        items.add(ActionItem(R.string.settings_acc_pause, R.drawable.ic_other_pause))
        items.add(ActionItem(R.string.settings_share, R.drawable.ic_other_share))
        items.add(ActionItem(R.string.settings_suggest, R.drawable.ic_other_idea))
        items.add(Item(TYPE_SPACE))
        items.add(Item(TYPE_DIVIDER))
        items.add(Item(TYPE_SPACE))
        items.add(ActionItem(R.string.settings_our_ig, R.drawable.ic_other_instagram))
        items.add(ActionItem(R.string.settings_our_tg, R.drawable.ic_settings_help_telegram))
        if (isNeedShowVkBtn()) {
            items.add(ActionItem(R.string.settings_our_vk, R.drawable.ic_settings_help_vk))
        }
        items.add(ActionItem(R.string.settings_our_fb, R.drawable.ic_other_facebook))

        items.add(Item(TYPE_SPACE))
        items.add(Item(TYPE_DIVIDER))
        items.add(Item(TYPE_BLASTER))
        items.add(Item(TYPE_DIVIDER))
        items.add(Item(TYPE_DELETE_BUTTON))
        items.add(Item(TYPE_DIVIDER))

        // A paused account gets a resume action in place of the pause action
        if (AccountManager.isPaused) {
            // Index 3 is the pause row: divider 0, space 1, restore purchases 2, pause 3. It comes
            // before the optional VK row, so this index does not depend on that row.
            items[3] = ActionItem(R.string.settings_acc_pause_cancel, R.drawable.ic_other_play)
        }
    }


    fun shareInstagramStories(file: File) {
        // The authority string must match a FileProvider declared for the app, and the file must
        // lie under one of that provider's configured paths, or getUriForFile throws.
        val stickerUri = FileProvider.getUriForFile(context, "cool.blaster.provider", file)
        val storiesIntent = Intent("com.instagram.share.ADD_TO_STORY")
        // Assigning flags replaces any earlier flags, so the new-task flag is added afterwards
        // with addFlags.
        storiesIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        storiesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        storiesIntent.putExtra(Intent.EXTRA_STREAM, stickerUri)
        storiesIntent.setDataAndType(stickerUri, "video/mp4")
        storiesIntent.setPackage("com.instagram.android")

        storiesIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.settings_share_text))

        val linkUri = Uri.parse("https://sample-app.example/get")
        storiesIntent.putExtra("content_url", linkUri)

        val stringColorTop = String.format(
            "#%06X", 0xFFFFFF and getColor(R.color.style_color)
        )
        storiesIntent.putExtra("top_background_color", stringColorTop)

        val stringColorBottom = String.format(
            "#%06X", 0xFFFFFF and getColor(R.color.azure)
        )
        storiesIntent.putExtra("bottom_background_color", stringColorBottom)

        // Read access is granted both through the intent flag and directly to the target package
        // for this URI.
        context.grantUriPermission(
            "com.instagram.android",
            stickerUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )

        startActivity(storiesIntent)
    }

    /**
     * Chosen on every read from isRuzke. The saved file name does not depend on the locale, so
     * whichever video was downloaded first is the one reused later.
     */
    val link: String
        get() = if (isRuzke()) {
            "https://cdn.sample-app.example/videos/share_ru.mp4"
        } else {
            "https://cdn.sample-app.example/videos/share_en.mp4"
        }

    /**
     * Called with false from the resume row and with true from the pause dialog. On success, it
     * stores the returned user, closes the dialog and this fragment, posts tabTo with 1 and
     * refreshes the feed. On failure, it re-enables the dialog if it is open and shows an error
     * toast.
     */
    fun changeProfileVisibility(visible: Boolean) {
        if (profileVisibilityRequest?.isActive() == true) {
            return
        }
        // The resume row calls this without the dialog open, so the loading state is shown only
        // when the dialog is visible.
        if (hideAccountDialog.isShowing) {
            hideAccountDialog.showLoading()
        }
        profileVisibilityRequest = ProfileVisibilityRequest(visible)
        profileVisibilityRequest?.executeUI { data: UserData?, apiError: ApiError? ->
            if (data != null && apiError == null) {
                AccountManager.updateUser(data)
                hideAccountDialog.dismiss()
                finish()
                NotificationCenter.postNotificationUI(NotificationCenter.tabTo, 1)
                FeedManager.refresh()
            } else {
                if (hideAccountDialog.isShowing) {
                    hideAccountDialog.hideLoading()
                }
                toast(R.string.toast_error_internal)
            }
            profileVisibilityRequest = null
        }
    }

    /**
     * Handlers are chosen by icon, not by title, so each action row needs a distinct icon. The
     * resume row is recognised only by ic_other_play.
     */
    fun onClickAction(view: ActionView, item: ActionItem) {
        when (item.iconRes) {
            R.drawable.ic_other_pause -> {
                if (!hideAccountDialog.isShowing) {
                    hideAccountDialog.show()
                }
            }
            // Restore purchases is handled entirely by the row's own view.
            R.drawable.ic_other_restore_purchases -> view.rotateIconAndShowToast()
            R.drawable.ic_other_facebook -> openFb()
            R.drawable.ic_settings_help_vk -> openVk()
            R.drawable.ic_other_instagram -> openInstagram()
            R.drawable.ic_settings_help_telegram -> openTelegramChat()
            R.drawable.ic_other_share -> {
                if (!shareDialog.isShowing) {
                    shareDialog.show()
                }
            }
            R.drawable.ic_other_idea -> contactMeDialog()
            R.drawable.ic_other_play -> changeProfileVisibility(false)
        }
    }

    override fun onViewAvailable(view: View, bundle: Bundle?) {
        view.setBackgroundColor(cool.blaster.util.getColor(R.color.gray_3))
        // The root inflated from contentResId is cast to the project FrameLayout; a different root
        // type would throw here.
        view as cool.blaster.ui.widget.FrameLayout

        val rootLayout = LinearLayout(context)
        rootLayout.vertical()
        view.addView(
            rootLayout,
            cool.blaster.ui.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        rootLayout.addView(toolBar, LinearLayout.LayoutParams(-1, -2))

        rootLayout.addView(
            listView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // These registrations are paired with the removals in onDestroyView, so they follow the
        // view's lifecycle rather than the fragment's.
        NotificationCenter.addObserver(this, NotificationCenter.hyperBlasterAvailableNotify)
        NotificationCenter.addObserver(this, NotificationCenter.skuListNotify)
    }

    override fun onDestroyView() {
        NotificationCenter.removeObserver(this, NotificationCenter.hyperBlasterAvailableNotify)
        NotificationCenter.removeObserver(this, NotificationCenter.skuListNotify)
        super.onDestroyView()
    }

    override val swipeType: Fragment.SwipeType
        get() = Fragment.SwipeType.LEFT

    /**
     * Opens the locale-specific deletion form in an outside app and changes no local account
     * state. If no app can handle the view intent, an error toast is shown instead.
     */
    fun deleteAccount() {
        val url =
            if (isRuzke()) "https://forms.sample-app.example/to/delete-ru" else "https://forms.sample-app.example/to/delete-en"
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        )
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(R.string.toast_error_internal)
        }
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        when (id) {
            NotificationCenter.hyperBlasterAvailableNotify -> {
                // Row 0 is removed only when it is the hyper row, and the adapter is told about
                // the removal right away to keep positions in sync.
                if (items[0].type == TYPE_HYPER_BLASTER) {
                    items.removeAt(0)
                    listView.adapter?.notifyItemRemoved(0)
                }
            }
            NotificationCenter.skuListNotify -> {
                // Rebinding row 0 lets a HyperBlasterView there call updatePrice with the new
                // list.
                listView.adapter?.notifyItemChanged(0)
            }
        }
    }

    override fun contentResId(): Int {
        return R.layout.framelayout
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = parent.context
            // Unknown types fall back to an empty View. The delete row also carries its own click
            // handler, which opens the same dialog as the list click listener.
            var view: View = when (viewType) {
                TYPE_DIVIDER -> DividerView(context)
                TYPE_ACTION -> ActionView(context)
                TYPE_SPACE -> SpaceView(context)
                TYPE_HYPER_BLASTER -> HyperBlasterView(context)
                TYPE_BLASTER -> BlasterView(context)
                TYPE_DELETE_BUTTON -> DeleteAccountView(context, click = {
                    deleteAccountDialog.show()
                })
                else -> View(context)
            }
            // Every row fills the width and takes its own height.
            view.layoutParams = cool.blaster.ui.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            return RecyclerListView.Holder(view)
        }

        /**
         * Only hyper and action rows need binding; dividers, spaces and the other views are static
         * once created.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView

            if (view is HyperBlasterView) {
                view.updatePrice()
            } else if (view is ActionView) {
                view.bind(items[position] as ActionItem)
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The returned type is the viewType that onCreateViewHolder receives.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

    }

    /**
     * The type is one of the companion's TYPE_ constants, and it decides both the row's view and
     * its click handling.
     */
    open class Item(val type: Int)

    /**
     * Always TYPE_ACTION; onClickAction routes by iconRes, and ActionView.bind receives the whole
     * item.
     */
    class ActionItem(val titleRes: Int, val iconRes: Int) : Item(TYPE_ACTION)

    companion object {

        /**
         * The view-type values must stay distinct, because the adapter, click handling and
         * notifications all compare against them.
         */
        const val TYPE_HYPER_BLASTER = 1
        const val TYPE_DIVIDER = 2
        const val TYPE_ACTION = 3
        const val TYPE_SPACE = 4
        const val TYPE_BLASTER = 5
        const val TYPE_DELETE_BUTTON = 6

        fun newInstance(): OtherFragment = OtherFragment()
    }

}
