/*
 * Sends a list of cached emotions in one JSON POST and logs the outcome with the batch size. Each
 * entry is mapped to the same request shape that SetEmotionRequest sends for a single emotion. The
 * response type is the same as for a single emotion.
 */
package cool.blaster.api.method

import cool.blaster.api.ApiError
import cool.blaster.api.data.CachedEmotion
import cool.blaster.api.data.EmotionResponseData
import cool.blaster.api.data.SetEmotionRequestData
import cool.blaster.util.loge
import cool.blaster.util.logd
import cool.blaster.util.toJson

class SetEmotionsBatchRequest(val emotionsBatch: ArrayList<CachedEmotion>) : Method<EmotionResponseData>("feed/set_emotions", "POST") {

    companion object {
        const val MAX = 30
    }

    init {
        // The list is presized to the batch and filled in the same order. Each entry keeps only
        // its user id, card id and emotion value.
        val listData = ArrayList<SetEmotionRequestData>(emotionsBatch.size).apply {
            for (emotion in emotionsBatch) {
                add(SetEmotionRequestData(emotion.userId, emotion.cardId, emotion.emotion))
            }
        }
        val json = toJson(listData)
        // The whole serialized batch is logged, so a large batch gives one long log line.
        logd("SetEmotionsRequest", "JSON: $json")

        setJSON(json)
    }

    override fun onPostExecute(data: EmotionResponseData?) {
        super.onPostExecute(data)
        // The size logged is that of the list passed in, and the body holds one element for each
        // entry of that list.
        logd("CardsController", "Emotions batch has been sent. Batch size: ${emotionsBatch.size}")
    }

    override fun onError(error: ApiError) {
        super.onError(error)
        loge("SetEmotionsRequest", "Emotions were not sent. Error: ${error.message}")
    }
}
