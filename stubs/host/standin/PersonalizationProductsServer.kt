// Stand-in for the personalization server's product store that the ticketing SDK uses: favourite
// products and saved external products, per bearer token.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.*

object PersonalizationProductsServer {
    private val favourites = HashMap<String, MutableList<JsonObject>>()
    private val saved = HashMap<String, MutableList<JsonObject>>()
    private var nextId = 1L

    fun register(http: HttpServer) {
        http.createContext("/personalization/products/") { ex -> answer(ex) { synchronized(this) { handle(ex) } } }
    }

    private fun handle(ex: HttpExchange): Any {
        val path = ex.requestURI.path.removePrefix("/personalization/products/").trim('/').split("/")
        val own = (if (path[0] == "favourites") favourites else saved).getOrPut(ShopServer.token(ex)) { mutableListOf() }
        val body by lazy { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
        val key = { entry: JsonObject -> entry["product"]!!.jsonObject["key"]?.jsonPrimitive?.content }
        when ("${ex.requestMethod} ${path[0]}") {
            "GET favourites", "GET external" -> {}
            "POST favourites" -> {
                val entry = buildJsonObject { put("id", nextId++); put("userId", body["userId"]!!); put("product", body["product"]!!) }
                own.removeAll { key(it) == key(entry) }
                own += entry
            }
            "DELETE favourites" -> if (!own.removeAll { key(it) == path[1] }) refuse(404, "Not a favourite")
            "POST external" -> {
                val product = body["product"]!!.jsonObject
                own += buildJsonObject {
                    put("id", nextId++)
                    put("userId", body["userId"]!!)
                    put("created", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                    listOf("tariff", "priceLevel", "key", "areaNumber", "validFrom", "validUntil", "name").forEach { name ->
                        product[name]?.let { put(name, it) }
                    }
                }
                return own.last()
            }
            "DELETE external" -> if (!own.removeAll { it["id"].toString() == path[1] }) refuse(404, "No such saved product")
            else -> refuse(404, "No such call")
        }
        return JsonArray(own)
    }
}
