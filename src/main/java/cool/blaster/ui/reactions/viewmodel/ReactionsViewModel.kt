/*
 * Keeps the paged list of users who reacted in LiveData and fetches pages with ReactionsToYou.
 * update either loads the first page directly or first calls SetPremium, saves the returned
 * premium expiry on the account, and then loads the first page. One isLoading flag guards both
 * requests, so a call made while a request is running is dropped.
 */
package cool.blaster.ui.reactions.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import cool.blaster.api.data.UserData
import cool.blaster.api.method.ReactionsToYou
import cool.blaster.api.method.SetPremium
import cool.blaster.app.AccountManager

class ReactionsViewModel : ViewModel() {

    var isLoading = false
    val users = MutableLiveData<ArrayList<UserData>?>()
    private var hasPaging: Boolean = true

    private var pagingMultiplier = 1

    val isReactionsLoaded: Boolean
        get() = (users.value != null)

    private fun setPremiumAndLoadReactions() {
        if (isLoading) return
        isLoading = true
        SetPremium().executeUI { response, _ ->
            if (response != null) {
                val user = AccountManager.user
                user.premiumAvailableUntil = response.activeUntil
                AccountManager.updateUser(user)
            }
            // This is cleared before calling loadReactions, because that method returns at once
            // while isLoading is true.
            isLoading = false
            loadReactions(0)
        }
    }

    private fun loadReactions(offset: Int) {
        if (isLoading || (!hasPaging && offset > 0)) return
        isLoading = true
        // The limit grows with pagingMultiplier: 16 on the first request, 32 after one non-empty
        // page, 48 after two.
        ReactionsToYou(PAGE_LIMIT * pagingMultiplier, offset).executeUI { response, _ ->
            isLoading = false
            if (response != null) {
                if (response.users.isNotEmpty()) hasPaging = true.also { pagingMultiplier++ }
                else hasPaging = false
                val currentUsers = users.value
                // An offset of 0 or an empty current list replaces the data. Otherwise the page is
                // appended to the same list, which is then set again so observers are notified.
                if (currentUsers.isNullOrEmpty() || offset == 0) users.value = response.users
                else users.value = currentUsers.apply { this += response.users }
            } else {
                // The unchanged value is set again so observers still learn that the request
                // ended.
                users.value = users.value
            }
        }
    }

    fun reload() {
        pagingMultiplier = 1
        update()
    }

    fun loadOffset(offset: Int) {
        loadReactions(offset)
    }

    fun update() {
        if (AccountManager.user.isCanPremiumActive() && !AccountManager.isPremiumActivated) {
            setPremiumAndLoadReactions()
        } else {
            loadReactions(0)
        }
    }

    companion object {
        const val PAGE_LIMIT = 16
    }
}
