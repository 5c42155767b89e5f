/*
 * Turns the store's stream of task data into display items, and hands state handling to
 * LceControllerImpl by delegation. The controller is wired once in init, so each emission of
 * StoreManager.tasksChanges passes through toTaskList first. Available tasks come first, then
 * completed ones, then inactive ones under a header.
 */
package cool.blaster.ui.store.tasks

import android.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cool.blaster.R
import cool.blaster.api.data.Amount
import cool.blaster.api.data.TaskData
import cool.blaster.app.Application
import cool.blaster.app.StoreManager
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class TasksViewModel : ViewModel(), LceController<List<TaskListItem>> by LceControllerImpl() {

    /**
     * The initial flow emits nothing, so no list appears until tasksChanges emits. setup is given
     * viewModelScope, which is cancelled when the view model is cleared.
     */
    init {
        setup(viewModelScope,
                flow {
                    // initial load emits nothing; items come from tasksChanges
                },
                StoreManager.tasksChanges().map {
                    toTaskList(it)
                })
    }

    /**
     * A task with any other status is left out, and an empty input gives an empty list with no
     * header. Each gradient value gets a "#" prefix, so "FF8800" parses as #FF8800, and a value
     * Color.parseColor cannot read throws.
     */
    internal fun toTaskList(list: List<TaskData>): List<TaskListItem> {
        val head = list.filter { it.status == TaskData.Status.AVAILABLE }.map {
            TaskListItem.TaskItem(it.id,
                    Amount.Coin(it.amount),
                    it.title,
                    it.button,
                    actionUri = "",
                    status = it.status,
                    gradientColorFrom = Color.parseColor("#" + it.gradient.from),
                    gradientColorTo = Color.parseColor("#" + it.gradient.to)
            )
        } + list.filter { it.status == TaskData.Status.COMPLETED }.map {
            TaskListItem.TaskItem(it.id,
                    Amount.Coin(it.amount),
                    it.title,
                    it.button,
                    actionUri = "",
                    status = it.status,
                    gradientColorFrom = Color.parseColor("#" + it.gradient.from),
                    gradientColorTo = Color.parseColor("#" + it.gradient.to)
            )
        }

        // The header is used only when inactive tasks exist, and this line throws if
        // Application.context is null.
        val header = TaskListItem.HeaderItem(Application.context!!.getString(R.string.balance_soon))

        val tail = list.filter { it.status == TaskData.Status.INACTIVE }.map {
            TaskListItem.TaskItem(it.id,
                    Amount.Coin(it.amount),
                    it.title,
                    it.button,
                    actionUri = "",
                    status = it.status,
                    gradientColorFrom = Color.parseColor("#" + it.gradient.from),
                    gradientColorTo = Color.parseColor("#" + it.gradient.to)
            )
        }

        return if (tail.isEmpty()) head else head + header + tail
    }

    fun onItemClicked(item: TaskListItem) {

    }
}
