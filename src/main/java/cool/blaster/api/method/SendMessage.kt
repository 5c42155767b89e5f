/*
 * Sends a text message to a user by POSTing a JSON body built from the data-layer SendMessage
 * type. Both errors and responses are logged under the tag SendNewMessage after the base handlers
 * run.
 */
package cool.blaster.api.method

import android.util.Log

import cool.blaster.api.ApiError
import cool.blaster.api.data.SendMessageResponse
import cool.blaster.util.toJson

class SendMessage(val userId: Long, val text: String) : Method<SendMessageResponse>("message/dialog_or_message", "POST") {
    /**
     * The fully qualified name is needed because this request class has the same simple name,
     * SendMessage, as the data type.
     */
    init { setJSON(toJson(cool.blaster.api.data.SendMessage(userId, text))) }
    override fun onError(error: ApiError) {
        super.onError(error)
        Log.e("SendNewMessage", "Error: ${error.message}")
    }
    override fun onPostExecute(response: SendMessageResponse?) {
        super.onPostExecute(response)
        Log.d("SendNewMessage", "response: $response")
    }
}
