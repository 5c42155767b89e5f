package cool.blaster.util

/**
 * The three states a screen with loadable content switches between.
 */
interface FragmentStates {
    fun showContent(animate: Boolean)
    fun showLoading(showProgress: Boolean, showRetry: Boolean)
    fun showError(animate: Boolean)
}
