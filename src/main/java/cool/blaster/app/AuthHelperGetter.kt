/*
 * Supplies NetworkModule's auth helper through a no-argument function, read on each call.
 */
package cool.blaster.app

import cool.blaster.api.NetworkModule
import cool.blaster.api.auth.AuthHelper

object AuthHelperGetter : (() -> AuthHelper) {
    override fun invoke() = NetworkModule.authHelper
}
