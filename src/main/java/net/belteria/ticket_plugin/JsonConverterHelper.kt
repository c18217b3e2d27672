package net.belteria.ticket_plugin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.belteria.common.error.BelteriaError

/**
 * Turns the ticketing SDK's answers into the JSON texts the Dart side reads.
 */
object JsonConverterHelper {

    /** {"type": type, "data": data}, data being JSON text. */
    fun addTypeToJson(type: String, data: String): String =
        buildJsonObject { put("type", type); put("data", Json.parseToJsonElement(data)) }.toString()

    fun convertErrorToJson(type: String, error: BelteriaError): String =
        buildJsonObject { put("type", type); put("code", error.code); put("message", error.message) }.toString()

    inline fun <reified T> toJson(value: T): String = Json.encodeToString(value)
}
