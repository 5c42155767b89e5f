package cool.blaster.api.data

import org.json.JSONObject

/**
 * A request body that builds its own JSON; toString gives the JSON text.
 */
abstract class JSONData {

    abstract fun toJSON(): JSONObject

    override fun toString(): String = toJSON().toString()
}
