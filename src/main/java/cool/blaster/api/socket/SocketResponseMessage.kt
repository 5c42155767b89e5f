package cool.blaster.api.socket

import com.google.gson.JsonElement

/**
 * Socket response message
 *
 * @property name Message type
 * @property data Message data
 * */
data class SocketResponseMessage(
    val name: String,
    val data: JsonElement?
)
