/*
 * Runs one NotificationCenter event against ProfileFragment as a () -> Unit, so the handling can
 * be invoked later. The id picks the branch, and args holds positional values whose types depend
 * on that id, so a mismatched payload throws on the cast. Card events are forwarded to the
 * fragment's cardsAdapter by card id.
 */
package cool.blaster.ui.profile

import androidx.core.view.postDelayed
import androidx.core.widget.NestedScrollView
import cool.blaster.api.data.CardData
import cool.blaster.app.NotificationCenter
import cool.blaster.app.R

public class ProfileFragmentDidReceivedNotification(private val fragment: ProfileFragment,
    private val id: Int, private val args: Array<Any?>) : () -> Unit {
  public override operator fun invoke() {
    when (id) {
      NotificationCenter.tabTo -> {
        val index = args[0] as Int
        // Only switching to tab 0 resets the scroll position; other tab indexes are ignored.
        if (index == 0) {
          fragment.requireView().findViewById<NestedScrollView>(R.id.scrollContainer)?.apply {
              scrollTo(0, 0) }
        }
      }
      NotificationCenter.fakeCardCreated -> {
        val card = args[0] as CardData
        fragment.cardsAdapter.addUploadingCard(card)
      }
      // The payload is the card id (Long) at index 0 and the upload progress (Float) at index 1.
      NotificationCenter.progressUpload -> {
        val cardId = args[0] as Long
        val progress = args[1] as Float
        fragment.cardsAdapter.updateUploadingProgress(cardId, progress)
      }
      NotificationCenter.updateProfileCard -> {
        val cardId = args[0] as Long
        fragment.cardsAdapter.updateCard(cardId)
      }
      NotificationCenter.videoProcessing -> {
        val cardId = args[0] as Long
        fragment.cardsAdapter.showProcessing(cardId)
      }
      NotificationCenter.errorCardUpload -> {
        val cardId = args[0] as Long
        fragment.cardsAdapter.showRetry(cardId)
      }
      NotificationCenter.topScrollProfile -> {
        fragment.requireView().findViewById<NestedScrollView>(R.id.scrollContainer)?.apply {
            smoothScrollTo(0, 0) }
      }
      // If the fragment has no view, nothing is posted; otherwise the linked accounts sheet is
      // shown after the fragment's fixed delay.
      NotificationCenter.phoneConnected -> fragment.view?.postDelayed(
          ProfileFragment.DELAY_OPEN_LINKED_ACCOUNTS_POPUP_AFTER_CONNECTED) {
          fragment.linkedAccountsBottomSheet.show(fragment.parentFragmentManager,
          "AuthConnectBottomSheet") }
    }
  }
}
