/*
 * Wraps the create-stream API call in a cold flow, so each collection sends a new request and then
 * either emits the new stream once and starts viewer refreshing, or throws.
 */
package cool.blaster.app

import cool.blaster.api.data.stream.CreateStreamErrorResponse
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.exceptions.CastingDisabledException
import cool.blaster.data.DataModule

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import retrofit2.awaitResponse

class CreateStreamFlow(private val title: String) : Flow<StreamData> by createStreamFlow(title)

private fun createStreamFlow(title: String) = flow<StreamData> {
    val response = StreamsManager.blasterApi.createStream(title).awaitResponse()
    if (response.isSuccessful) {
        // A null body on success throws NullPointerException. Emitting before the refresh loop
        // starts means collectors get the stream first.
        response.body()!!.apply {
            emit(this)
            StreamsManager.startViewersRefreshLoop(id)
        }
    } else when (response.code()) {
        // Any code other than 409 has its error body parsed as CreateStreamErrorResponse and
        // thrown as CastingDisabledException. If parsing yields null, an IllegalStateException
        // carrying the raw JSON is thrown instead.
        409 -> throw IllegalStateException("creating stream: streamer creating: already exists")
        else -> response.errorBody()!!.string().let { json ->
            throw DataModule.jsonSerializer.fromJson<CreateStreamErrorResponse>(json, CreateStreamErrorResponse::class.java)?.let { errorData ->
                CastingDisabledException(errorData)
            } ?: IllegalStateException("Error parse json: $json")
        }
    }
}
