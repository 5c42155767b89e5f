/*
 * Sends a chat message to a stream and emits the server's copy of it to the collector. A
 * placeholder built from the same stream id, text and uuid goes to StreamsManager's send channel
 * before the request, so listeners can show it at once.
 */
package cool.blaster.app

import cool.blaster.api.data.ErrorResponse
import cool.blaster.api.data.stream.StreamMessageRequest
import cool.blaster.api.data.stream.StreamUserMessageData
import cool.blaster.api.exceptions.StreamSendMessageException
import cool.blaster.data.DataModule
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector
import retrofit2.awaitResponse

suspend fun FlowCollector<StreamUserMessageData>.sendMessageFlow(streamId: Long, text: String, uuid: UUID) {
    val sendDummyMessage = StreamsManager.createFakeMessage(streamId, text, uuid)
    // trySend does not suspend, so the placeholder is queued before the network call starts
    // waiting.
    StreamsManager.onMessageSendChannel.trySend(sendDummyMessage)

    val streamMessageRequest = StreamMessageRequest(streamId, text, uuid)
    val sendMessageCall = StreamsManager.blasterApi.streamSendMessage(
        request = streamMessageRequest
    )
    val sendMessageResponse = sendMessageCall.awaitResponse()
    when {
        sendMessageResponse.isSuccessful -> {
            val streamUserMessageData = sendMessageResponse.body()!!
            emit(streamUserMessageData)
        }
        // A 400 body is parsed as ErrorResponse and thrown as StreamSendMessageException; a null
        // parse throws IllegalStateException with the raw body, and any other failing code throws
        // with that code.
        sendMessageResponse.code() == 400 -> {
            val errorBodyString = sendMessageResponse.errorBody()!!.string()
            val errorData = DataModule.jsonSerializer
                .fromJson<ErrorResponse>(errorBodyString, ErrorResponse::class.java)
            errorData?.let {
                throw StreamSendMessageException(it)
            } ?: throw IllegalStateException("Error parse json: $errorBodyString")
        }
        else -> throw IllegalStateException("Send message failed with code ${sendMessageResponse.code()}")
    }
}
