/*
 * Backs the profile screen: it hands a one-shot load and a cached-user flow to the delegated LCE
 * controller, exposes account and notification streams as LiveData, rotates banners on a timer,
 * and turns clicks into one-shot events. Both load and change paths build ProfileData from a user
 * plus banners. The rotation loop reads the controller's data and only posts a banner while
 * onScreenVisibleChanged has reported the screen visible, or when no banner has been shown yet.
 */
package cool.blaster.ui.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import cool.blaster.api.NetworkModule
import cool.blaster.api.data.UserBalance
import cool.blaster.api.data.UserData
import cool.blaster.app.AccountManager
import cool.blaster.app.NotificationCenter
import cool.blaster.app.NotificationCenterManager
import cool.blaster.ui.common.SingleLiveEvent
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl
import cool.blaster.util.zip
import kotlin.sequences.sequence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.launch

/**
 * The controller is built with the authorization state read once at construction, plus the stream
 * of later auth changes.
 */
class ProfileViewModel : ViewModel(), LceController<ProfileViewModel.ProfileData> by LceControllerImpl(
    isAuth = AccountManager.isAuthorized(), authChanges = AccountManager.authChanges()
) {
    companion object {
        private const val BANNER_NEXT_DELAY_MILLIS = 4000L
    }

    data class ProfileData(val user: UserData, val banners: List<ProfileBannerListItem>)

    /**
     * Starts false, so after the first banner is posted, rotation posts nothing until the screen
     * reports itself visible.
     */
    private val isScreenVisible = MutableLiveData(false)

    val unseenNotificationCount: LiveData<Int> =
        NotificationCenterManager.unseenCountChanges().asLiveData()

    val user: LiveData<UserData> =
        AccountManager.authorizedUserChanges().filterNotNull()
            .asLiveData()

    val balance: LiveData<UserBalance> =
        AccountManager.balanceChanges().asLiveData()

    val banner = MutableLiveData<ProfileBannerListItem>()

    val showHyperBlasterDialog = SingleLiveEvent<Unit>()

    val showActiveHyperBlasterInfoDialog = SingleLiveEvent<Unit>()

    val openScreenByAction = SingleLiveEvent<Pair<String?, Long>>()

    val showProfileStatsScreen = SingleLiveEvent<String>()

    init {
        setup(
            scope = viewModelScope,
            loadData = loadDataFlow(),
            changesData = flow<ProfileData?> {
                val user = AccountManager.userOrNull

                // With no cached user the null is emitted and then dropped by filterNotNull, so
                // this flow yields nothing.
                val data = user?.let {
                    ProfileData(
                        user = it,
                        banners = localBanners,
                    )
                }

                emit(data)
            }.filterNotNull(),
        )

        // Shows the banners one after another, moving on every BANNER_NEXT_DELAY_MILLIS
        viewModelScope.launch {
            // Promo banners come first, then local ones, e.g. [Promo, Quality, Advice]. onStart
            // shows the local list before any load finishes, distinctUntilChanged skips equal
            // lists, and flatMapLatest restarts the endless cycle whenever the list changes.
            data.asFlow()
                .map { it.banners + localBanners }
                .distinctUntilChanged()
                .onStart { emit(localBanners) }
                .flatMapLatest { banners -> sequence { while (true) yieldAll(banners) }.asFlow() }
                .collect {
                    // While hidden the cycle keeps advancing every delay but posts nothing, so on
                    // return the next banner appears rather than the one left behind.
                    if (isScreenVisible.value == true || banner.value == null) {
                        banner.postValue(it)
                    }
                    delay(BANNER_NEXT_DELAY_MILLIS)
                }
        }
    }

    /**
     * A getter with no backing field, so canShowProfileQuality is checked again on every read, and
     * reading it from init before this declaration is fine.
     */
    private val localBanners: List<ProfileBannerListItem>
        get() = listOfNotNull(
            ProfileBannerListItem.QualityItem.takeIf { AccountManager.canShowProfileQuality() },
            ProfileBannerListItem.AdviceItem,
        )

    private fun loadDataFlow(): Flow<ProfileData> {
        val userInfo = AccountManager.loadUserInfo()
            .map { response ->
                response.promos.map { ProfileBannerListItem.PromoItem(it) }
            }

        // Pairs the loaded user with the promo banner list through the ProfileData constructor.
        return zip(AccountManager.loadUser(), userInfo, ::ProfileData)
    }

    private fun statisticsLink(): Flow<String> {
        // flowOn moves the network call off the collecting thread.
        return flow { emit(NetworkModule.blasterApi.statisticLink().link) }.flowOn(Dispatchers.IO)

    }

    fun onStatisticClicked() {
        viewModelScope.launch {
            statisticsLink()
                .catch { }
                .collect { showProfileStatsScreen.postValue(it) }
        }
    }

    fun onBannerClicked() {
        // Acts on whichever banner is currently displayed; a null banner falls to the else branch.
        when (val item = banner.value) {
            is ProfileBannerListItem.AdviceItem,
            is ProfileBannerListItem.QualityItem -> {
                // A paused account gets a tab switch posted instead of opening the quality screen.
                if (AccountManager.isPaused) {
                    NotificationCenter.postNotificationUI(
                        NotificationCenter.tabTo,
                        1
                    )
                } else {
                    openScreenByAction.postValue("profile_quality" to 0L)
                }
            }

            is ProfileBannerListItem.PromoItem -> {
                // Promos without meta do nothing on click.
                item.promo.meta?.let { meta ->
                    openScreenByAction.postValue(meta.action to meta.ideaId)
                }
            }
            else -> Unit
        }
    }

    fun onBalanceClicked() {
        openScreenByAction.postValue("store" to 0L)
    }

    fun onScreenVisibleChanged(isVisible: Boolean) {
        // postValue allows calls from any thread, but the rotation loop sees the new value only
        // after the main thread applies it.
        this.isScreenVisible.postValue(isVisible)
    }
}
