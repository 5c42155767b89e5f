/*
 * Sends one cached emotion about a user's card as a JSON POST and logs the outcome. On success and
 * on error the base handlers run first, and the logging follows.
 */
package cool.blaster.api.method

import cool.blaster.api.ApiError
import cool.blaster.api.data.CachedEmotion
import cool.blaster.api.data.EmotionResponseData
import cool.blaster.api.data.SetEmotionRequestData
import cool.blaster.util.loge
import cool.blaster.util.logd
import cool.blaster.util.toJson

class SetEmotionRequest(val emotion: CachedEmotion) : Method<EmotionResponseData>("feed/set_emotion", "POST") {

    companion object {
        const val MAX = 30
    }

    init {
        // Only the user id, card id and emotion value of the cached entry reach the server.
        val data = SetEmotionRequestData(emotion.userId, emotion.cardId, emotion.emotion)
        val json = toJson(data)
        // The full JSON body is logged before it is set.
        logd("SetEmotionRequest", "JSON: $json")

        setJSON(json)
    }

    override fun onPostExecute(data: EmotionResponseData?) {
        super.onPostExecute(data)
        // The log names the user id of the emotion, not the card id.
        logd("CardsController", "Emotion ${emotion.userId} has been sent")
    }

    override fun onError(error: ApiError) {
        super.onError(error)
        // Only the message of the error is logged, not the HTTP code or the exception.
        loge("SetEmotionRequest", "Emotions were not sent. Error: ${error.message}")
    }
}
