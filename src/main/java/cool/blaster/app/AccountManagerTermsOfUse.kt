/*
 * Cold flow that fetches the terms of use, asking for "ru" when isRuzke() holds and "en"
 * otherwise.
 */
package cool.blaster.app

import cool.blaster.util.isRuzke

import kotlinx.coroutines.flow.flow

internal fun termsOfUse() = flow {
    val lang = if (isRuzke()) "ru" else "en"

    emit(AccountManager.blasterApi.termsOfUse(lang))
}
