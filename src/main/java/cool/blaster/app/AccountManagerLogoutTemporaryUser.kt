/*
 * Creates a new temporary user and saves its token, requiring exactly one emitted result.
 */
package cool.blaster.app

import kotlinx.coroutines.flow.single

class AccountManagerLogoutTemporaryUser {
    suspend operator fun invoke() {
        AccountManager.authHelper
            .newTemporaryUserAndSaveToken()
            .single()
    }
}
