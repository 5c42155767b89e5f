/*
 * Returns the AccountManager object from a no-argument function object.
 */
package cool.blaster.ui.stream.base

import cool.blaster.app.AccountManager

internal object BaseStreamViewModelAccountManager : () -> AccountManager {
  override fun invoke(): AccountManager = AccountManager
}
