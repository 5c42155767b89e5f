/*
 * Keeps an in-memory cache of Idea objects by id and loads idea details with paged card lists
 * through IdeaDetailsRequest. Only one request can be in flight at a time; its completion clears
 * the slot. A cached idea that is not forced is paged from its current card count. A first page
 * replaces the cache entry, and later pages are appended to the cached card list.
 */
package cool.blaster.ui.ideas

import android.util.LongSparseArray
import cool.blaster.api.ApiError
import cool.blaster.api.data.Idea
import cool.blaster.api.data.IdeaContainer
import cool.blaster.api.method.IdeaDetailsRequest

object IdeasRepository {

    private const val DEFAULT_PAGE_LIMIT = 21

    private val cache = LongSparseArray<Idea>()

    /**
     * This is the single in-flight request; hasActiveRequest and cancelRequest read it.
     */
    private var request: IdeaDetailsRequest? = null

    fun getIdeaById(id: Long): Idea? {
        return cache.get(id)
    }

    fun loadIdeaById(ideaId: Long, force: Boolean, callback: ((Idea?, ApiError?, Boolean, Boolean) -> Unit)?) {
        // While a request is pending, further calls return at once and their callback is never
        // invoked.
        if (request != null) {
            return
        }
        val currentIdea = getIdeaById(ideaId)
        // load cards lazily
        var limit = DEFAULT_PAGE_LIMIT
        var offset: Int = 0
        if (currentIdea != null && !force) {
            val currentCards = currentIdea.cards
            // A cached idea whose cards already reach totalCards needs no request, and the
            // callback is not called.
            if (currentCards.size >= currentIdea.totalCards) {
                return
            }
            if (currentCards.isNotEmpty()) {
                // For example, with 21 of 50 cards cached, this requests limit 30 at offset 21. An
                // empty cached list keeps limit 21 at offset 0.
                limit = 30
                offset = currentCards.size
            }
        }
        request = IdeaDetailsRequest(ideaId, limit = limit, offset = offset)
        request?.execute { ideaContainer: IdeaContainer?, error: ApiError? ->
            if (ideaContainer != null) {
                // Replacing the entry for a first page or a fresh idea drops any cards appended
                // earlier. The callback's third argument is true only for appended pages, and the
                // fourth echoes force.
                if (currentIdea == null || !currentIdea.hasCards() || offset == 0) {
                    cache.put(ideaId, ideaContainer.idea)
                    callback?.invoke(ideaContainer.idea, null, false, force)
                } else {
                    currentIdea.cards.addAll(ideaContainer.idea.cards)
                    callback?.invoke(currentIdea, null, offset > 0, force)
                }
            } else {
                callback?.invoke(null, error, offset > 0, force)
            }
            request = null
        }
    }

    fun insertTempIdea(idea: Idea) {
        cache.put(idea.id, idea)
    }

    fun hasActiveRequest(): Boolean {
        return request != null
    }

    fun cancelRequest() {
        request?.apply {
            cancel()
            // Clearing the field lets the next loadIdeaById call start a new request.
            request = null
            return
        }
    }

}
