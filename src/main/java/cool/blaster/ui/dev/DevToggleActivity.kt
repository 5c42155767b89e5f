/*
 * Shows a developer screen that lists every ToggleControl item and lets the user change it. Row
 * type 1 is a switch, type 2 opens a dialog to pick an option, and any other type draws an empty
 * row. Each change is written straight to the item and followed by a delayed full rebind of the
 * list. The activity observes the logout notification while alive, and on logout it closes its
 * task and relaunches the app through an alarm before exiting the process.
 */
package cool.blaster.ui.dev

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cool.ToggleControl
import cool.blaster.R
import cool.blaster.app.NotificationCenter
import cool.blaster.ui.MainActivity
import cool.blaster.ui.widget.FrameLayout
import cool.blaster.ui.widget.LinearLayout
import cool.blaster.ui.widget.RecyclerListView
import cool.blaster.util.dp
import cool.blaster.util.navigationBarHeight
import cool.blaster.util.postUI
import cool.blaster.util.statusBarHeight
import kotlin.system.exitProcess

class DevToggleActivity : AppCompatActivity(), NotificationCenter.NotificationCenterDelegate {

    /**
     * Created with the activity and used by the list; it reads ToggleControl.getItems() on every
     * call, so a rebind always shows the current values.
     */
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before the list is built, so the items are read only after this call.
        ToggleControl.enableDevSettings()

        val layout = FrameLayout(this).also {
            it.setPadding(0, statusBarHeight, 0, 0)
            it.setBackgroundColor(Color.WHITE)
        }

        val listView = RecyclerListView(this).also {
            // The returned manager is kept so the click handler can look up the row view at a
            // given position.
            val layoutManager = it.setVerticalManger()
            it.setHasFixedSize(true)
            it.adapter = adapter
            it.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
            it.setOnItemClickListener(RecyclerListView.OnItemClickListener { view, position ->
                val item = ToggleControl.getItems()[position]
                when(item.type){
                    2 -> {
                        // The dialog index is stored first, then the list is refreshed so the row
                        // shows the new option title and number.
                        selectIndex(item){ index ->
                            item.setIndex(index)
                            updateList()
                        }
                    }
                    1 -> {
                        // If the row is not laid out, this returns null, the check below fails,
                        // and the click does nothing.
                        val v = layoutManager.findViewByPosition(position)
                        if (v is SwitchCell){
                            // The visible switch is flipped first and its new state is saved, so
                            // the view and the item agree before the rebind.
                            item.setBoolean(v.toggleSwitch())
                            updateList(true)
                        }
                    }
                }
            })
        }
        // -1 is MATCH_PARENT, so the list fills the frame and the restart button below sits on top
        // of its lower part.
        layout.addView(listView, FrameLayout.LayoutParams(-1, -1))

        val buttonBar = Button(this).also {
            it.text = getString(R.string.dev_restart_app)
            it.setOnClickListener {
                restartApp()
            }
        }

        layout.addView(buttonBar, FrameLayout.LayoutParams(
            -1, -2, Gravity.BOTTOM, 0, 0, 0,
            statusBarHeight + navigationBarHeight
        ))

        setContentView(layout)

        // The logout id must match the one checked in didReceivedNotification and the one removed
        // in onDestroy. Otherwise the observer keeps a destroyed activity.
        NotificationCenter.addObserver(this, NotificationCenter.logout)
    }

    /**
     * Shows the item's option labels; block receives the tapped option's position, and dismissing
     * the dialog never calls it.
     */
    internal fun selectIndex(item: ToggleControl.Item, block: (index: Int) -> Unit){
        AlertDialog.Builder(this).also {
            it.setTitle(item.getTitle())
            it.setItems(item.getItems()) { _, index ->
                block(index)
            }
        }.show()
    }

    // Schedules MainActivity to start shortly after the process is killed
    private fun restartApp(){
        val mStartActivity = Intent(this, MainActivity::class.java).also {
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // A fixed request code combined with FLAG_CANCEL_CURRENT replaces any pending restart left
        // from an earlier call.
        val mPendingIntentId = 123456
        val mPendingIntent = PendingIntent.getActivity(
            this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT
        )
        val mgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Uses wall-clock RTC time 100 ms from now; exitProcess then ends the process before that
        // time.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
        exitProcess(0)
    }

    override fun onResume() {
        super.onResume()
        updateList()
    }

    override fun onDestroy() {
        NotificationCenter.removeObserver(this, NotificationCenter.logout)
        super.onDestroy()
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (id == NotificationCenter.logout){
            // Closes this activity and the ones below it in the same task before the process is
            // restarted.
            finishAffinity()
            restartApp()
        }
    }

    /**
     * A switch change passes true, which raises postUI's second argument from 36 to 360; either
     * way every row is rebound later, not at once.
     */
    internal fun updateList(requireOther: Boolean = false){
        postUI({
            adapter.notifyDataSetChanged()
        }, if (requireOther) 360 else 36)
    }

    inner class Adapter: RecyclerView.Adapter<RecyclerListView.Holder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerListView.Holder {
            val context = parent.context
            // The view type is the item's type as returned by getItemViewType below, so the type
            // numbers here must match those in the click handler.
            val itemView: View = when(viewType){
                1 -> SwitchCell(context)
                2 -> IndexCell(context)
                else -> EmptyCell(context)
            }
            itemView.layoutParams = RecyclerView.LayoutParams(-1, -2)
            return RecyclerListView.Holder(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerListView.Holder, position: Int) {
            (holder.itemView as BindInterface).bind(ToggleControl.getItems()[position])
        }

        override fun getItemViewType(position: Int): Int {
            return ToggleControl.getItems()[position].type
        }

        override fun getItemCount(): Int {
            return ToggleControl.getItems().size
        }

    }

    interface BindInterface {
        fun bind(item: ToggleControl.Item)
    }

    /**
     * Used for unknown item types; bind does nothing, so the row shows no content.
     */
    class EmptyCell @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyleAttr: Int = 0
    ): View(context, attr, defStyleAttr), BindInterface {
        override fun bind(item: ToggleControl.Item) {

        }
    }

    class IndexCell @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyleAttr: Int = 0
    ): TextView(context, attr, defStyleAttr), BindInterface {

        init{
            setBackgroundResource(R.drawable.list_selector_ex)
            val padding = dp(8)
            setPadding(padding, padding, padding, padding)
            textSize = 16.0f
            setTextColor(Color.BLACK)
            gravity = Gravity.CENTER_VERTICAL
        }

        override fun bind(item: ToggleControl.Item) {
            // For example, title "Server", option title "Beta" and index 1 are shown as "Server -
            // Beta (1)".
            text = String.format("%s - %s (%d)", item.getTitle(), item.getIndexTitle(), item.getIndex())
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The parent's height spec is ignored, so the row is always exactly dp(48) tall; width
            // is measured normally.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY))
        }
    }

    class SwitchCell @JvmOverloads constructor(
        context: Context,
        attr: AttributeSet? = null,
        defStyleAttr: Int = 0
    ): LinearLayout(context, attr, defStyleAttr), BindInterface {
        private val titleView: TextView
        private val switchCompat: SwitchCompat

        init{
            titleView = TextView(context).also {
                it.textSize = 16.0f
                it.setTextColor(Color.BLACK)
                it.gravity = Gravity.CENTER_VERTICAL
            }

            switchCompat = SwitchCompat(context)
            setBackgroundResource(R.drawable.list_selector_ex)
            dp(8).let {
                setPadding(it, it, it, it)
            }

            horizontal()
            // The title has weight 1 and takes the width the wrap-content switch does not use.
            addView(titleView, LinearLayout.LayoutParams(-1, -1, 1.0f))
            addView(switchCompat, LinearLayout.LayoutParams(-2, -1))
        }

        override fun bind(item: ToggleControl.Item) {
            titleView.text = item.getTitle()
            switchCompat.isChecked = item.getBoolean()
        }

        /**
         * Flips the switch and returns the new state; an unchecked switch becomes checked and true
         * is returned.
         */
        fun toggleSwitch(): Boolean{
            switchCompat.isChecked = !switchCompat.isChecked
            return switchCompat.isChecked
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY))
        }
    }
}
