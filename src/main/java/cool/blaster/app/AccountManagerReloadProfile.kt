/*
 * Loads the user, wraps the outcome in a Result, catches upstream failures, and notifies the UI.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.catch

object AccountManagerReloadProfile {
    suspend operator fun invoke() = AccountManagerReloadProfileMap(AccountManager.loadUser())
        .catch { AccountManagerReloadProfileCatch(this).emit(it) }
        .collect(AccountManagerReloadProfileCollector())
}
