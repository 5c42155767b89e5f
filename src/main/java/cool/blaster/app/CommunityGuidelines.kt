/*
 * Cold flow that fetches community guidelines in "ru" or "en", as chosen by isRuzke, and emits the
 * single result.
 */
package cool.blaster.app

import cool.blaster.util.isRuzke

import kotlinx.coroutines.flow.flow

fun communityGuidelinesFlow() = communityGuidelines()

private fun communityGuidelines() = flow {
    val api = AccountManager.blasterApi
    val lang = if (isRuzke()) "ru" else "en"
    emit(api.communityGuidelines(lang))
}
