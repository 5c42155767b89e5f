/*
 * Keeps the loading, success or error state of one idea for its screen, fed from IdeasRepository.
 * Clearing the ViewModel cancels the repository's pending request.
 */
package cool.blaster.ui.ideas

import androidx.lifecycle.ViewModel

import cool.blaster.api.data.Idea
import cool.blaster.app.StateLiveData

class IdeasViewModel : ViewModel() {
    val ideaState = StateLiveData<Idea>()

    var ideaId: Long = 0
        set(value) {
            // The field is stored before the lookup because loadIdeaDetails reads ideaId. When the
            // repository has no cached idea, a non-forced load starts.
            field = value
            val idea = IdeasRepository.getIdeaById(ideaId)
            if (idea == null) loadIdeaDetails(false) else
                ideaState.postSuccess(idea, false, false)
        }

    fun loadIdeaDetails(forceRefresh: Boolean) {
        // Calls made while the repository reports an active request are dropped, not queued.
        if (IdeasRepository.hasActiveRequest()) {
            return
        }
        val showRefreshState = !forceRefresh && ideaState.value.data != null
        ideaState.postLoading(showRefreshState, false)
        IdeasRepository.loadIdeaById(ideaId, forceRefresh) { idea, error, shouldClearCurrentState, isRefreshing ->
            if (idea != null) ideaState.postSuccess(idea, shouldClearCurrentState, isRefreshing) else if (error != null) {
                ideaState.postError(error, shouldClearCurrentState, false)
            }
        }
    }

    fun clearState() {
        ideaState.clearState()
    }

    fun cancelRequest() {
        IdeasRepository.cancelRequest()
    }

    public override fun onCleared() {
        cancelRequest()
    }
}
