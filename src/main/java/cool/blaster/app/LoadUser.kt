/*
 * Fetches the current user, sends its id, gender and birth date to Amplitude, updates
 * AccountManager's user and balance, then emits the user.
 */
package cool.blaster.app

import com.amplitude.api.Amplitude
import cool.blaster.api.data.UserData
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

suspend fun FlowCollector<UserData>.loadUser() {
    AccountManager.run {
        val user = blasterApi.getUser()
        val extras = JSONObject()
        extras.put("gender", user.gender)
        extras.put("birth_year", user.birthDate)
        Amplitude.getInstance().setUserId(user.id.toString())
        Amplitude.getInstance().setUserProperties(extras)

        updateUser(user)

        // The balance is stored before emit, so collectors already see it set.
        balance = user.balance
        emit(user)
    }
}
