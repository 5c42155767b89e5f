/*
 * Builds a Material bottom-sheet dialog from one inflated layout and shows or hides each section
 * (title, subtitle, share-type row, item list, custom content, action button) depending on which
 * arguments are given. The secondary constructor and the companion factories turn string resource
 * ids into strings, treating ids of 0 or below as absent, and then pass everything to the primary
 * constructor. All views are set up in init before the root layout is handed to the superclass's
 * setContentView. After that, the overridden setContentView only adds views into the content
 * container. The show* factories also call show(), while createList, createShare and withView
 * return the dialog unshown.
 */
package cool.blaster.ui.widget.bottom_sheet

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.blaster.R
import cool.blaster.api.data.CardData
import cool.blaster.ui.widget.BottomSheetBgDrawable
import cool.blaster.util.getColor
import cool.blaster.util.getString

@Suppress("unused")
class BottomSheetDialog(
    context: Context,
    title: String?,
    subtitle: String?,
    items: List<SheetItem> = ArrayList(),
    private val onItemClickListener: OnBottomSheetItemClickListener? = null,
    contentView: View? = null,
    showShareTypes: Boolean = false,
    data: CardData?,
    private val actionButton: ActionButton = ActionButton.None
) : com.google.android.material.bottomsheet.BottomSheetDialog(context, R.style.BottomSheet) {

    /**
     * Inflated with no parent, this layout holds every section and becomes the dialog's whole
     * content; it must be declared above init because property initializers and init blocks run in
     * source order.
     */
    private val rootView = View.inflate(context, R.layout.bottom_sheet, null) as ConstraintLayout
    /**
     * Built from the constructor's items list and given the dialog itself; it is attached to the
     * recycler only when that list is non-empty.
     */
    private val itemsAdapter: BottomSheetListAdapter = BottomSheetListAdapter(this, items, onItemClickListener)

    /**
     * Reassigning this property does not reach the adapter, which was given the constructor
     * argument directly.
     */
    var items: List<SheetItem> = items

    /**
     * A resource id of 0, the subtitle's default, becomes null, which hides that text view.
     */
    constructor(
        context: Context,
        @StringRes titleRes: Int,
        @StringRes subtitleRes: Int = 0,
        items: List<SheetItem> = ArrayList(),
        onItemClickListener: OnBottomSheetItemClickListener? = null,
        contentView: View? = null,
        showShareTypes: Boolean = false,
        data: CardData?,
        actionButton: ActionButton = ActionButton.None
    ) : this(
        context,
        titleRes.takeIf { it > 0 }?.getString(),
        subtitleRes.takeIf { it > 0 }?.getString(),
        items,
        onItemClickListener,
        contentView,
        showShareTypes,
        data,
        actionButton
    )

    init {
        rootView.background = BottomSheetBgDrawable()

        val titleView: AppCompatTextView = rootView.findViewById(R.id.title)
        val subtitleView: AppCompatTextView = rootView.findViewById(R.id.subtitle)
        val shareTypesRecycler: RecyclerView = rootView.findViewById(R.id.shareTypesRecycler)
        val shareTypesDivider: View = rootView.findViewById(R.id.shareTypesDivider)
        val itemsRecycler : RecyclerView = rootView.findViewById(R.id.itemsRecycler)
        val contentContainer : FrameLayout = rootView.findViewById(R.id.contentContainer)
        val actionBtn : AppCompatButton = rootView.findViewById(R.id.actionBtn)

        if (title != null) {
            titleView.text = title
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }

        if (subtitle != null) {
            subtitleView.text = subtitle
            subtitleView.visibility = View.VISIBLE
        } else {
            subtitleView.visibility = View.GONE
        }

        // The share row needs both the flag and data; if the flag is true but data is null, the
        // row and its divider are both hidden.
        if (showShareTypes && data != null) {
            shareTypesRecycler.adapter = ShareTypesAdapter(data)
            shareTypesRecycler.setHasFixedSize(true)
            shareTypesRecycler.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        } else {
            shareTypesRecycler.visibility = View.GONE
            shareTypesDivider.visibility = View.GONE
        }

        // With an empty list the recycler is hidden and the adapter is never attached, so later
        // item changes would not show.
        if (items.isNotEmpty()) {
            itemsRecycler.setHasFixedSize(true)
            itemsRecycler.layoutManager = LinearLayoutManager(context)
            itemsRecycler.adapter = itemsAdapter
        } else {
            itemsRecycler.visibility = View.GONE
        }

        // Without a content view the container is GONE until a view is added later through
        // setContentView.
        if (contentView != null) {
            // When contentView is null, the container stays GONE until a view is added later
            // through setContentView.
            contentContainer.addView(contentView)
        } else {
            contentContainer.visibility = View.GONE
        }

        // Only Action shows the button; the click hands the dialog to the callback, and nothing
        // here dismisses it, so the callback must do so if needed.
        when (actionButton) {
            is ActionButton.None -> {
                actionBtn.visibility = View.GONE
            }
            is ActionButton.Action -> {
                actionBtn.setText(actionButton.text)
                actionBtn.setTextColor(actionButton.textColor.getColor())
                actionBtn.visibility = View.VISIBLE
                actionBtn.setOnClickListener {
                    actionButton.buttonClickListener.invoke(this)
                }
            }
        }


        // The superclass method is called here because the override below would only put rootView
        // inside its own content container.
        super.setContentView(rootView)
        // The Material sheet frame is made transparent so that rootView's BottomSheetBgDrawable is
        // the visible background.
        window?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.apply {
            setBackgroundResource(android.R.color.transparent)
        }
    }

    /**
     * Initialized after init runs, this property looks up the same title view that init already
     * filled or hid.
     */
    val titleView: AppCompatTextView = rootView.findViewById(R.id.title)

    /**
     * Each call adds another child rather than replacing one, and it makes the container visible
     * even if init hid it.
     */
    override fun setContentView(view: View) {
        rootView.findViewById<FrameLayout>(R.id.contentContainer).apply { addView(view); visibility = View.VISIBLE }
    }

    companion object {

        /**
         * Takes plain strings and passes no action button or share flag, so the dialog has no
         * button and no share row.
         */
        fun createList(
            context: Context,
            title: String?,
            subtitle: String? = null,
            items: List<SheetItem> = ArrayList(),
            onItemClickListener: OnBottomSheetItemClickListener? = null,
            data: CardData? = null
        ): BottomSheetDialog {
            return BottomSheetDialog(
                context,
                title,
                subtitle,
                items,
                onItemClickListener,
                data = data
            )
        }

        /**
         * Same as the string version but resolves resource ids and accepts an action button; the
         * dialog is returned unshown.
         */
        fun createList(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes subtitleRes: Int = 0,
            items: List<SheetItem> = ArrayList(),
            onItemClickListener: OnBottomSheetItemClickListener? = null,
            data: CardData? = null,
            actionButton: ActionButton = ActionButton.None
        ): BottomSheetDialog {
            return BottomSheetDialog(
                context,
                title = titleRes.takeIf { it > 0 }?.getString(),
                subtitle = subtitleRes.takeIf { it > 0 }?.getString(),
                items = items,
                onItemClickListener = onItemClickListener,
                data = data,
                actionButton = actionButton
            )
        }

        /**
         * Builds the same dialog as the resource-based createList, shows it, and returns it so the
         * caller can dismiss it later.
         */
        fun showList(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes subtitleRes: Int = 0,
            items: List<SheetItem> = ArrayList(),
            onItemClickListener: OnBottomSheetItemClickListener? = null,
            data: CardData? = null,
            actionButton: ActionButton = ActionButton.None
        ) : BottomSheetDialog {
            return BottomSheetDialog(
                context,
                title = titleRes.takeIf { it > 0 }?.getString(),
                subtitle = subtitleRes.takeIf { it > 0 }?.getString(),
                items = items,
                onItemClickListener = onItemClickListener,
                data = data,
                actionButton = actionButton
            ).apply { show() }
        }

        /**
         * Shows the dialog immediately but returns nothing, so the caller keeps no reference to
         * it.
         */
        fun showWithView(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes subtitleRes: Int = 0,
            contentView: View,
            data: CardData? = null
        ) {
            BottomSheetDialog(
                context,
                title = titleRes.takeIf { it > 0 }?.getString(),
                subtitle = subtitleRes.takeIf { it > 0 }?.getString(),
                contentView = contentView,
                data = data
            ).apply { show() }
        }

        /**
         * Same setup as showWithView but returns the dialog without showing it.
         */
        fun withView(
            context: Context,
            @StringRes titleRes: Int,
            @StringRes subtitleRes: Int = 0,
            contentView: View,
            data: CardData? = null
        ) : BottomSheetDialog {
            return BottomSheetDialog(
                context,
                title = titleRes.takeIf { it > 0 }?.getString(),
                subtitle = subtitleRes.takeIf { it > 0 }?.getString(),
                contentView = contentView,
                data = data
            )
        }

        /**
         * Delegates to createShare and shows the result; no subtitle and no action button are
         * possible here.
         */
        fun showShare(
            context: Context,
            @StringRes titleRes: Int,
            items: ArrayList<SheetItem> = ArrayList(),
            onItemClickListener: OnBottomSheetItemClickListener? = null,
            data: CardData? = null
        ) {
            createShare(
                context,
                titleRes,
                items = items,
                onItemClickListener = onItemClickListener,
                data = data
            ).apply { show() }
        }

        /**
         * The share flag is always true, so the share row appears whenever data is non-null, and
         * the subtitle is always hidden.
         */
        fun createShare(
            context: Context,
            @StringRes titleRes: Int,
            items: ArrayList<SheetItem> = ArrayList(),
            onItemClickListener: OnBottomSheetItemClickListener? = null,
            data: CardData? = null
        ) : BottomSheetDialog = BottomSheetDialog(
            context,
            title = titleRes.takeIf { it > 0 }?.getString(),
            subtitle = null,
            items = items,
            onItemClickListener = onItemClickListener,
            showShareTypes = true,
            data = data
        )
    }
}
