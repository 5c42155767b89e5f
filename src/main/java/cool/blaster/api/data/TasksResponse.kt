/*
 * Gson wrapper that reads the task list from the JSON "tasks" array.
 */
package cool.blaster.api.data

import com.google.gson.annotations.SerializedName

data class TasksResponse(
    @SerializedName("tasks")
    val tasks: List<TaskData>
)
