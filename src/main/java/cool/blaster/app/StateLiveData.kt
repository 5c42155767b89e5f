/*
 * Wraps a StateData in LiveData; each post method changes the current state on the calling thread
 * and then posts that same object.
 */
package cool.blaster.app

import androidx.lifecycle.MutableLiveData
import cool.blaster.api.ApiError

class StateLiveData<T> : MutableLiveData<StateData<T>>() {
    fun postLoading(isPaging: Boolean, isUpdate: Boolean) =
        postValue(value.loading(isPaging, isUpdate))

    fun postError(error: ApiError, isPaging: Boolean, isUpdate: Boolean) =
        postValue(value.error(error, isPaging, isUpdate))

    fun postSuccess(data: T, isPaging: Boolean, isUpdate: Boolean) =
        postValue(value.success(data, isPaging, isUpdate))

    override fun getValue(): StateData<T> {
        // Returns a new empty StateData instead of null, but does not store it.
        return super.getValue() ?: StateData()
    }

    fun clearState() {
        // Changes status in place without notifying observers, turning any loading, paging or
        // update status back into SUCCESS or ERROR.
        value.apply {
            status = when {
                data != null -> DataStatus.SUCCESS
                error != null -> DataStatus.ERROR
                else -> null
            }
        }
    }
}
