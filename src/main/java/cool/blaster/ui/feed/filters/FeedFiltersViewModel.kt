/*
 * Holds the feed's gender, age-range and distance filters as LiveData, each seeded from
 * FeedManager's current filter. Setters replace a value only when it differs, so unchanged input
 * does not re-emit. A coroutine combines all three streams and, after one second without further
 * changes, passes the current values to FeedManager. Clearing the ViewModel pushes them once more.
 */
package cool.blaster.ui.feed.filters

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import cool.blaster.api.data.Gender
import cool.blaster.app.AccountManager
import cool.blaster.ui.feed.FeedManager
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class FeedFiltersViewModel : ViewModel() {

    companion object {
        private const val APPLY_DEBOUNCE_TIME_MILLIS = 1000L
    }

    private val accountManager = AccountManager
    private val feedManager = FeedManager
    val genders = MutableLiveData<Set<Gender>>(feedManager.gendersFilter)
    val ageRange = MutableLiveData<IntRange>(feedManager.ageRangeFilter)
    val distance = MutableLiveData<Int>(feedManager.distanceFilter)

    /**
     * A null user or a missing searchDistance gives false.
     */
    val isDistanceVisible: LiveData<Boolean> = accountManager
            .authorizedUserChanges()
            .map { it?.searchDistance?.isAvailable == true }
            .asLiveData()

    /**
     * The LiveData already hold values, so combine emits at once and FeedManager gets a first
     * apply call after one second.
     */
    init {
        viewModelScope.launch {
            // Any filter change triggers a debounced apply
            combine(
                    genders.asFlow(),
                    ageRange.asFlow(),
                    distance.asFlow()
            ) { _, _, _ ->
            }
                    .debounce(APPLY_DEBOUNCE_TIME_MILLIS)
                    .collect {
                        applyIfChanged()
                    }
        }
    }

    fun onGendersChanged(genders: Set<Gender>) {
        // Skipping an equal set avoids a new emission that would restart the one-second debounce
        // window.
        val currentGenders = this.genders.value.orEmpty().toTypedArray()
        val newGenders = genders.toTypedArray()
        if (!currentGenders.contentDeepEquals(newGenders)) {
            this.genders.value = genders
        }
    }

    fun onAgeRangeChanged(ageRange: IntRange) {
        if (this.ageRange.value != ageRange) {
            this.ageRange.value = ageRange
        }
    }

    fun onDistanceChanged(distance: Int) {
        if (this.distance.value != distance) {
            this.distance.value = distance
        }
    }

    private fun applyIfChanged() {
        // The non-null assertions rely on the seeded values, since the setters only store non-null
        // arguments.
        feedManager.applyFiltersIfChanged(
                genders = genders.value!!,
                ageRange = ageRange.value!!,
                distance = distance.value!!
        )
    }

    override fun onCleared() {
        // viewModelScope is cancelled on clear, so a change still inside the debounce window would
        // otherwise never reach FeedManager.
        applyIfChanged()
        super.onCleared()
    }
}
