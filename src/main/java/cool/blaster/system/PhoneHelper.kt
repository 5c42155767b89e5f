/*
 * Lets the user pick a phone number from the Play services hint picker and delivers it as a Flow.
 * obtainUserPhone launches the picker from the fragment and stores a result callback in one shared
 * field. The host must forward its onActivityResult calls to handleOnActivityResult, which invokes
 * that callback. The flow emits the chosen credential id at most once and then completes, or
 * completes empty if the picker cannot start or returns nothing.
 */
package cool.blaster.system

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.HintRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class PhoneHelper {
    companion object {
        /**
         * Tags the picker launch so that the callback ignores results for any other request code.
         */
        private const val CREDENTIALS_PICKER_REQUEST_CODE = 1000
    }

    private var onActivityResult: ((Int, Int, Intent?) -> Unit)? = null

    fun obtainUserPhone(fragment: Fragment): Flow<String> = callbackFlow {
        if (!buildHintPickerIntent(fragment)) {
            close()
            return@callbackFlow
        }

        // A later collection overwrites this field, so only the most recent collector receives the
        // picker result.
        onActivityResult = { requestCode: Int, resultCode: Int, data: Intent? ->
            if (requestCode == CREDENTIALS_PICKER_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
                    if (credential != null) {
                        trySendBlocking(credential.getId())
                    } else {
                        // Результат пуст
                        close()
                    }
                }
                close()
            }
        }

        // Clearing the field on completion or cancellation keeps later results from reaching a
        // closed flow.
        awaitClose {
            onActivityResult = null
        }
    }

    private fun buildHintPickerIntent(fragment: Fragment): Boolean {
        return try {
            val hintRequest = HintRequest.Builder()
                .setPhoneNumberIdentifierSupported(true)
                .build()

            val intent = Credentials.getClient(fragment.requireContext()).getHintPickerIntent(hintRequest)
            fragment.startIntentSenderForResult(intent.intentSender, CREDENTIALS_PICKER_REQUEST_CODE, null, 0, 0, 0, null)

            true
        } catch (e: Exception) {
            // Any failure, such as requireContext throwing on a detached fragment, makes the flow
            // finish without a value.
            false
        }
    }

    fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onActivityResult?.invoke(requestCode, resultCode, data)
    }
}
