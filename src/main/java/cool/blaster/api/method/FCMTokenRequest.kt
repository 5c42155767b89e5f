/*
 * POST request that sends the given Firebase token as JSON to user/firebase_token.
 */
package cool.blaster.api.method

import org.json.JSONObject

class FCMTokenRequest(token: String): Method<Void>("user/firebase_token", "POST") {

    init {
        setJSON(JSONObject().put("token", token).toString())
    }
}
