/*
 * Holds a loaded value, its last error and a status; each loading, success or error call picks a
 * plain, paging or update status and returns the same instance for chaining.
 */
package cool.blaster.app

import cool.blaster.api.ApiError

class StateData<T> {
    var data: T? = null
    var error: ApiError? = null

    /**
     * Each assignment moves the old status into previousStatus.
     */
    var status: DataStatus? = null
        set(value) {
            previousStatus = field
            field = value
        }

    var previousStatus: DataStatus? = status

    fun loading(isPaging: Boolean, isUpdate: Boolean): StateData<T> {
        status = when {
            isPaging -> DataStatus.LOADING_PAGING
            isUpdate -> DataStatus.LOADING_UPDATE
            else -> DataStatus.LOADING
        }

        error = null

        return this
    }

    fun success(data: T, isPaging: Boolean, isUpdate: Boolean): StateData<T> {
        status = when {
            // This reads the old data before it is replaced, so a paging or update result with
            // nothing loaded yet counts as plain SUCCESS; paging wins when both flags are set.
            isPaging && this.data != null -> DataStatus.SUCCESS_PAGING
            isUpdate && this.data != null -> DataStatus.SUCCESS_UPDATE
            else -> DataStatus.SUCCESS
        }

        this.data = data
        error = null

        return this
    }

    fun error(error: ApiError, isPaging: Boolean, isUpdate: Boolean): StateData<T> {
        status = when {
            isPaging -> DataStatus.ERROR_PAGING
            isUpdate -> DataStatus.ERROR_UPDATE
            else -> DataStatus.ERROR
        }

        this.error = error

        return this
    }
}
