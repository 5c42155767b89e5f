/*
 * Looks up the owner on each call and returns its ViewModelStore, so the owner is resolved only
 * when the store is needed.
 */
package cool.blaster.ui.profile

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

public class ProfileFragmentViewModelStoreProvider(private val ownerProducer: () ->
    ViewModelStoreOwner) : () -> ViewModelStore {
  public override operator fun invoke(): ViewModelStore = ownerProducer().getViewModelStore()
}
