// Stand-in for the personalization backend (sign-in tokens, user profile, payment, booking-on-demand
// trips, ticket entitlements), on its own state and personalization-data.json, under /personalization/.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

object PersonalizationServer {
    private val data = Json.parseToJsonElement(File("stubs/host/standin/personalization-data.json").readText()).jsonObject
    private val clients = data.getValue("clients").jsonArray.map { it.jsonPrimitive.content }
    private val providers = data.getValue("paymentProviders").jsonArray.map { it.jsonPrimitive.content }
    private val lifetime = data.getValue("tokenLifetimeSeconds").jsonPrimitive.long * 1000
    private val accessTokens = HashMap<String, Long>()
    private val refreshTokens = HashMap<String, String>()
    private var password = data.text("password")
    private var profile: MutableMap<String, JsonElement>? = data.getValue("profile").jsonObject.toMutableMap()
    private var status = "ACTIVE"
    private val trips = data.getValue("trips").jsonArray.map { it.jsonObject }.toMutableList()
    private val pairings = HashSet<String>()
    private var favour: JsonElement = JsonNull
    private var serial = 100

    /** Only tests call this: every access token issued so far expires now. */
    fun expireAccessTokens() = synchronized(this) { accessTokens.replaceAll { _, _ -> 0L } }

    fun register(http: HttpServer) {
        http.createContext("/personalization/") { ex -> answer(ex) { synchronized(this) { handle(ex) } } }
    }

    private fun handle(ex: HttpExchange): JsonElement {
        val path = ex.requestURI.path.removePrefix("/personalization/").trimEnd('/').split('/')
        val text = ex.requestBody.readBytes().decodeToString()
        val route = ex.requestMethod + " " + path.first()
        if (route == "POST token") return token(form(text))
        if (route == "POST logout") {
            accessTokens.remove(refreshTokens.remove(form(text)["refresh_token"]))
            return JsonObject(emptyMap())
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if ((accessTokens[bearer] ?: 0L) <= System.currentTimeMillis()) return fail(401, "invalid_token")
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val query = form(ex.requestURI.rawQuery)
        return when (route) {
            "GET status" -> obj("status" to status, "hasProfile" to (profile != null))
            "GET profile", "POST profile", "PUT profile", "DELETE profile" -> profile(ex.requestMethod, path.drop(1), body)
            "GET payment", "POST payment" -> payment(path.drop(1), body)
            "GET bod" -> JsonArray(trips.filter { trip ->
                query["minDateTime"].isNullOrEmpty() ||
                    !OffsetDateTime.parse(trip.text("departureTime")).isBefore(OffsetDateTime.parse(query["minDateTime"]))
            })
            "POST bod" -> JsonObject(body + ("id" to JsonPrimitive("bod-${++serial}")))
                .also { trips += it }
            "DELETE bod" -> if (trips.removeIf { it.text("id") == path.getOrNull(2) }) obj("deleted" to path[2])
                else fail(404, "no_trip")
            "GET entitlements" -> JsonArray(data.getValue("entitlements").jsonArray.map { it.jsonObject }
                .filter { e -> query["id"].let { it == null || it == e.text("id") } }
                .filter { e -> query["usage"].let { it == null || it == e.text("usage") } }
                .map { e -> if (query["enableDocument"] == "true") e else JsonObject(e - "document") })
            else -> fail(404, "no_route")
        }
    }

    private fun token(form: Map<String, String>): JsonElement {
        if (form["client_id"] !in clients) return fail(401, "invalid_client")
        // Any non-empty code and code_verifier are accepted for the authorization_code grant, with
        // no check against an issued code or a PKCE challenge, whereas an OAuth 2.0 server
        // verifies both and answers invalid_grant when either does not match.
        when (form["grant_type"]) {
            "authorization_code" ->
                if (form["code"].isNullOrEmpty() || form["code_verifier"].isNullOrEmpty()) return fail(400, "invalid_grant")
            "refresh_token" -> accessTokens.remove(refreshTokens.remove(form["refresh_token"]) ?: return fail(400, "invalid_grant"))
            else -> return fail(400, "unsupported_grant_type")
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = System.currentTimeMillis() + lifetime
        refreshTokens[refresh] = access
        return obj("access_token" to access, "refresh_token" to refresh, "token_type" to "Bearer", "expires_in" to lifetime / 1000)
    }

    /** GET/POST profile, PUT/DELETE profile/{userId}, POST profile/{change}, PUT profile/properties/{id}. */
    private fun profile(method: String, path: List<String>, body: JsonObject): JsonElement {
        if (method == "POST" && path.isEmpty()) {
            if (profile != null) return fail(409, "profile_exists")
            status = "ACTIVE"
            profile = (body + mapOf("userId" to JsonPrimitive("u-${++serial}"),
                "properties" to JsonObject(emptyMap()))).toMutableMap()
        }
        val p = profile ?: return fail(404, "no_profile")
        val userId = p.getValue("userId").jsonPrimitive.content
        when ("$method ${path.firstOrNull()}") {
            "GET null", "POST null" -> {}
            "POST deactivate" -> { p["deactivation"] = body; status = "DEACTIVATED" }
            "POST marketing" -> p["marketing"] = body
            "POST username" -> p["userName"] = body.getValue("userName")
            "POST password" -> {
                if (body.text("oldPassword") != password) return fail(403, "wrong_password")
                password = body.text("newPassword")
            }
            "PUT properties" -> p["properties"] = JsonObject(p.getValue("properties").jsonObject + (path[1] to body))
            "PUT $userId" -> p.putAll(body - "userId")
            "DELETE $userId" -> {
                if (body.text("password") != password) return fail(403, "wrong_password")
                profile = null
                status = "DELETED"
                return obj("deleted" to userId)
            }
            else -> return fail(403, "wrong_user")
        }
        return JsonObject(p)
    }

    private fun payment(path: List<String>, body: JsonObject): JsonElement {
        val state = "UNPAID"
        val provider = path.getOrNull(1)
        if (path.first() == "providers" && provider != null && provider !in providers) return fail(404, "no_provider")
        return when (path.first()) {
            "pairingkeys" -> "pair-${++serial}".let { pairings += it; obj("pairingId" to it, "status" to state) }
            "agreement" -> if (provider in pairings) obj("pairingId" to provider, "status" to state) else fail(404, "no_pairing")
            "providers" -> if (provider == null) JsonArray(providers.map { obj("name" to it, "status" to state) })
                else JsonObject(body + obj("name" to provider, "status" to state))
            "favour" -> { favour = body; obj("favour" to favour, "status" to state) }
            "infos" -> obj("favour" to favour, "providers" to JsonArray(providers.map(::JsonPrimitive)), "status" to state)
            "data" -> obj("userId" to profile?.get("userId"), "pairings" to pairings.size, "status" to state)
            else -> fail(404, "no_route")
        }
    }

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) {
            is JsonElement -> v
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            null -> JsonNull
            else -> JsonPrimitive(v.toString())
        }
    })

    private fun fail(code: Int, error: String): Nothing = refuse(code, obj("error" to error).toString())

    private fun JsonObject.text(key: String) = get(key)?.jsonPrimitive?.content

    private fun form(text: String?) = text.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }
}
