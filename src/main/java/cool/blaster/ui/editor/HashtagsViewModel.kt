/*
 * Holds the available hashtags, fetched once from the API, and the tag the user has selected. The
 * init block starts the fetch. loadHashtags does nothing while a request is running or once a list
 * has arrived, so callers may call it again after a failure.
 */
package cool.blaster.ui.editor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cool.blaster.api.ApiError
import cool.blaster.api.data.AvailableHashtagsResponse
import cool.blaster.api.data.Tag
import cool.blaster.api.method.AvailableHashtagsRequest

class HashtagsViewModel : ViewModel() {

    private val hashtagsData = MutableLiveData<ArrayList<Tag>?>()

    private val selectedHashtagData = MutableLiveData<Tag?>()

    var isLoading = false

    init {
        loadHashtags()
    }

    fun getHashtags(): LiveData<ArrayList<Tag>?> {
        return hashtagsData
    }

    fun isHashtagSelected() = selectedHashtagData.value != null

    fun selectHashtag(tag: Tag?) {
        // Writes only when the tag differs by equals, so observers of liveHashtag are not notified
        // again with the same tag.
        if (getSelectedHashtag() != tag) {
            selectedHashtagData.value = tag
        }
    }

    fun liveHashtag(): LiveData<Tag?> = selectedHashtagData

    fun getSelectedHashtag(): Tag? {
        return selectedHashtagData.value
    }

    fun clearSelectedHashtag() {
        if (getSelectedHashtag() != null) {
            selectedHashtagData.value = null
        }
    }

    fun loadHashtags() {
        // A null response leaves the list null and clears isLoading, so a later call requests it
        // again.
        if (hashtagsData.value == null && !isLoading) {
            isLoading = true
            AvailableHashtagsRequest().executeUI { response: AvailableHashtagsResponse?, e: ApiError? ->
                isLoading = false
                response?.let {
                    hashtagsData.value = response.tags
                }
            }
        }
    }

}
