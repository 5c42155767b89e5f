/*
 * POST request to user/premium whose body is a JSON object with subscription_id and token, parsed
 * into HyperBlasterResponse.
 */
package cool.blaster.api.method

import cool.blaster.api.data.HyperBlasterResponse

import org.json.JSONObject

class ActivateHyperBlasterRequest(subscriptionId: String, token: String)
    : Method<HyperBlasterResponse>("user/premium", "POST") {


    init {
        val json = JSONObject()
                .put("subscription_id", subscriptionId)
                .put("token", token)
                .toString()
        setJSON(json)
    }
}
