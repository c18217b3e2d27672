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
        http.createContext("/push/") { exchange ->
            val (status, answer) = synchronized(this) {
                runCatching { handle(exchange) }.getOrElse { 400 to "${it.message}" }
            }
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    private fun handle(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path.removePrefix("/push/").trimEnd('/').split('/')
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().decodeToString()
        if (path == listOf("profiles") && method == "POST") {
            return 200 to register(Json.parseToJsonElement(body).jsonObject).toString()
        }
        if (path.size < 2 || path[0] != "profiles") return 404 to "not found"
        val id = path[1].toLongOrNull() ?: 0
        val profile = profiles[id] ?: return 404 to "unknown profile ${path[1]}"
        val subs = subscriptions.getOrPut(id) { mutableMapOf() }
        if (path.size == 2 && method == "PUT") {
            val changes = Json.parseToJsonElement(body).jsonObject.filterKeys { it == "token" || it == "isActive" }
            return 200 to JsonObject(profile + changes).also { profiles[id] = it }.toString()
        }
        if (path.size == 3 && path[2] == "subscriptions" && method == "DELETE") {
            val any = subs.values.any { it.isNotEmpty() }
            subs.clear()
            return 200 to any.toString()
        }
        if (path.size != 3 || path[2] !in kinds) return 404 to "not found"
        val kind = subs.getOrPut(path[2]) { mutableMapOf() }
        return when (method) {
            "POST" -> 200 to JsonArray(Json.parseToJsonElement(body).jsonArray.map {
                val subId = ++lastId
                JsonObject(it.jsonObject + ("id" to JsonPrimitive(subId))).also { s -> kind[subId] = s }
            }).toString()
            "GET" -> 200 to JsonArray(kind.values.toList()).toString()
            "DELETE" -> {
                val ids = exchange.requestURI.query.orEmpty().removePrefix("ids=").split(',').filter { it.isNotEmpty() }
                    .map { it.toLong() }
                val unknown = ids.filter { it !in kind }
                if (unknown.isNotEmpty()) return 404 to "unknown ids $unknown"
                ids.forEach { kind.remove(it) }
                200 to ""
            }
            else -> 405 to "method not allowed"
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
