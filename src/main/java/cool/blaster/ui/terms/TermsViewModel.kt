/*
 * Loads the content of one legal page and exposes its loading, content, error and retry state by
 * delegating each LceController member to a private LceControllerImpl. The constructor picks which
 * AccountManager source to load from the page id and hands it to setup right away, together with
 * viewModelScope.
 */
package cool.blaster.ui.terms

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cool.blaster.R
import cool.blaster.api.data.stream.TermsResponse
import cool.blaster.app.AccountManager
import cool.blaster.ui.common.lce.LceController
import cool.blaster.ui.common.lce.LceControllerImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

class TermsViewModel(pageResId: Int) : ViewModel(), LceController<TermsResponse> {

    /**
     * This must stay above the init block. Property initializers and init blocks run in source
     * order, so moving it below would make setup in init reach a null controller.
     */
    private val lceController = LceControllerImpl<TermsResponse>()

    init {
        setup(
                viewModelScope, when (pageResId) {
            R.string.terms_community -> AccountManager.communityGuidelines()
            R.string.terms_privacy -> AccountManager.privacyPolicy()
            else -> AccountManager.termsOfUse()
        }
        )
    }

    override val data: LiveData<TermsResponse>
        get() = lceController.data
    override val showErrorMsg: LiveData<String?>
        get() = lceController.showErrorMsg

    override fun handleError(e: Throwable?) = lceController.handleError(e)

    override val isAuthRequiredStubVisible: LiveData<Boolean>
        get() = lceController.isAuthRequiredStubVisible

    override val isContentVisible: LiveData<Boolean>
        get() = lceController.isContentVisible
    override val isEmptyVisible: LiveData<Boolean>
        get() = lceController.isEmptyVisible
    override val isErrorVisible: LiveData<Boolean>
        get() = lceController.isErrorVisible
    override val isLoading: LiveData<Boolean>
        get() = lceController.isLoading
    override val isRefreshEnabled: LiveData<Boolean>
        get() = lceController.isRefreshEnabled
    override val isRefreshing: LiveData<Boolean>
        get() = lceController.isRefreshing

    override val isRetryLoading: LiveData<Boolean>
        get() = lceController.isRetryLoading

    override fun refresh() = lceController.refresh()
    override fun reset() = lceController.reset()
    override fun setup(
            scope: CoroutineScope,
            loadData: Flow<TermsResponse?>,
            changesData: Flow<TermsResponse>,
            handleError: (Throwable) -> Unit,
            refreshEnabled: Boolean
    ) =
            lceController.setup(scope, loadData, changesData, handleError, refreshEnabled)
}
