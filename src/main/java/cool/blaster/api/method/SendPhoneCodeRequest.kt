package cool.blaster.api.method

import cool.blaster.api.data.SendCodeResponse

import org.json.JSONObject

/**
 * The body holds a single "phone" field with the number as given.
 */
class SendPhoneCodeRequest(phoneNumber: String) : Method<SendCodeResponse>("user/phone/send_code", "POST") {

    init {
        // Build the body with a JSON encoder so the phone number is escaped properly
        setJSON(JSONObject().put("phone", phoneNumber).toString())
    }
}
