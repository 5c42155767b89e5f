/*
 * Fetches the privacy policy in Russian when isRuzke() holds, otherwise in English, and emits the
 * response unchanged.
 */
package cool.blaster.app

import cool.blaster.util.isRuzke
import kotlinx.coroutines.flow.FlowCollector

class AccountManagerPrivacyPolicy {
    suspend operator fun invoke(collector: FlowCollector<Any?>) = collector.emit(
        AccountManager.blasterApi.privacyPolicy(
            if (isRuzke()) "ru" else "en"
        )
    )
}
