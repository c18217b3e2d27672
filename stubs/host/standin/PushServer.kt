// Stand-in for the push subscription server: device profiles registered by push token, with the
// active flag, and their subscriptions (lines, stops, trips, connections), each with its own id.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object PushServer {
    private val kinds = setOf("lines", "stops", "trips", "connections")
    private val profiles = mutableMapOf<Long, JsonObject>()
    private val subscriptions = mutableMapOf<Long, MutableMap<String, MutableMap<Long, JsonObject>>>()
    private var lastId = 0L

    fun register(http: HttpServer) {
        http.createContext("/push/") { exchange -> answer(exchange) { synchronized(this) { handle(exchange) } } }
    }

    private fun handle(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path.removePrefix("/push/").trimEnd('/').split('/')
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().decodeToString()
        if (path == listOf("profiles") && method == "POST") {
            return register(Json.parseToJsonElement(body).jsonObject)
        }
        if (path.size < 2 || path[0] != "profiles") return refuse(404, "not found")
        val id = path[1].toLongOrNull() ?: 0
        val profile = profiles[id] ?: return refuse(404, "unknown profile ${path[1]}")
        val subs = subscriptions.getOrPut(id) { mutableMapOf() }
        if (path.size == 2 && method == "PUT") {
            val changes = Json.parseToJsonElement(body).jsonObject.filterKeys { it == "token" || it == "isActive" }
            return JsonObject(profile + changes).also { profiles[id] = it }
        }
        if (path.size == 3 && path[2] == "subscriptions" && method == "DELETE") {
            val any = subs.values.any { it.isNotEmpty() }
            subs.clear()
            return any
        }
        if (path.size != 3 || path[2] !in kinds) return refuse(404, "not found")
        val kind = subs.getOrPut(path[2]) { mutableMapOf() }
        return when (method) {
            "POST" -> JsonArray(Json.parseToJsonElement(body).jsonArray.map {
                val subId = ++lastId
                JsonObject(it.jsonObject + ("id" to JsonPrimitive(subId))).also { s -> kind[subId] = s }
            })
            "GET" -> JsonArray(kind.values.toList())
            "DELETE" -> {
                val ids = exchange.requestURI.query.orEmpty().removePrefix("ids=").split(',').filter { it.isNotEmpty() }
                    .map { it.toLong() }
                val unknown = ids.filter { it !in kind }
                if (unknown.isNotEmpty()) return refuse(404, "unknown ids $unknown")
                ids.forEach { kind.remove(it) }
                ""
            }
            else -> refuse(405, "method not allowed")
        }
    }

    /** A token registered before gets its profile back, subscriptions and all. */
    private fun register(request: JsonObject): JsonObject {
        profiles.values.firstOrNull { it["token"] == request["token"] }?.let { return it }
        val id = ++lastId
        val profile = JsonObject(request + mapOf("id" to JsonPrimitive(id), "isActive" to JsonPrimitive(true)))
        profiles[id] = profile
        return profile
    }
}
