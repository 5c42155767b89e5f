/*
 * Creates a new InMemoryStorage for the task list on every invocation.
 */
package cool.blaster.data.storage

import cool.blaster.api.data.TaskData

internal object StoreTasksStorageFactory : () -> InMemoryStorage<List<TaskData>> {

    override fun invoke(): InMemoryStorage<List<TaskData>> {
        return InMemoryStorage()
    }
}
