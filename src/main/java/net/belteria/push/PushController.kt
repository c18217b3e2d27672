/*
 * Implements Controller against a push subscription server over JSON HTTP. register and the
 * profile updates send a Profile-shaped body and replace the held profile with the server's
 * answer. The subscription calls build their paths from that profile's id, so they need a
 * successful register first; otherwise they address profile 0. Every request goes through call(),
 * which turns the response into a BelteriaError and, on success only, the body text.
 */
package net.belteria.push

import java.io.IOException
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.common.error.BelteriaError
import net.belteria.common.http.HTTPClient
import net.belteria.common.http.HTTPMethod
import net.belteria.common.logger.Logging
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import net.belteria.push.data.Profile

/** Talks to the push subscription server: `/profiles` and, below a profile, one folder per kind. */
internal class PushController(
    override val baseurl: String,
    override val subscriptionServiceBaseUrl: String,
    override val channel: String,
    override val logFilePath: String
) : Controller {

    /**
     * Body of POST /profiles, e.g. {"token":"...","channel":"...","baseUrl":"..."}; baseUrl
     * carries the controller's baseurl.
     */
    @Serializable
    private class Registration(val token: String, val channel: String, val baseUrl: String)

    private val http = HTTPClient()
    /**
     * ignoreUnknownKeys lets server answers hold more fields than Profile or the item classes
     * declare. encodeDefaults makes unset fields, such as a null id or isActive false, appear in
     * request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val log = Logging.logger("PushController")

    /**
     * Replaced whole with an immutable copy, so coroutines on other threads read either the old or
     * the new profile.
     */
    @Volatile
    override var profile = Profile()
        private set

    override suspend fun register(token: String) =
        storeProfile(call(HTTPMethod.POST, "/profiles", json.encodeToString(Registration(token, channel, baseurl))))

    /**
     * Changes one field of a copy of the current profile; the held profile changes only when the
     * server answers with success.
     */
    override suspend fun setPushActive(isActive: Boolean) = update(profile.copy(isActive = isActive))

    override suspend fun updateToken(newToken: String) = update(profile.copy(token = newToken))

    /**
     * Sends the whole profile to its id's path, so every field in changed reaches the server.
     */
    private suspend fun update(changed: Profile) =
        storeProfile(call(HTTPMethod.PUT, "/profiles/${changed.id}", json.encodeToString(changed)))

    /**
     * A failed call carries a null body, so the held profile stays as it was and only the error is
     * returned.
     */
    private fun storeProfile(result: Pair<BelteriaError, String?>): BelteriaError {
        result.second?.let { profile = json.decodeFromString(it) }
        return result.first
    }

    /**
     * A single-item call posts a one-element list, the same as the batch call.
     */
    override suspend fun subscribeLine(line: NotificationLine) = subscribeLines(listOf(line))
    override suspend fun subscribeLines(lines: List<NotificationLine>) = subscribe(LINES, lines)
    override suspend fun getSubscribedLines() = list<NotificationLine>(LINES)
    override suspend fun unsubscribeLines(ids: List<Long>) = unsubscribe(LINES, ids)

    override suspend fun subscribeStop(stop: NotificationStop) = subscribeStops(listOf(stop))
    override suspend fun subscribeStops(stops: List<NotificationStop>) = subscribe(STOPS, stops)
    override suspend fun getSubscribedStops() = list<NotificationStop>(STOPS)
    override suspend fun unsubscribeStops(ids: List<Long>) = unsubscribe(STOPS, ids)

    /**
     * Trips and connections share one item type but use separate folders on the server.
     */
    override suspend fun subscribeTrip(connection: NotificationConnectionOrTrip) = subscribe(TRIPS, listOf(connection))
    override suspend fun getSubscribedTrips() = list<NotificationConnectionOrTrip>(TRIPS)
    override suspend fun unsubscribeTrips(ids: List<Long>) = unsubscribe(TRIPS, ids)

    override suspend fun subscribeConnection(connection: NotificationConnectionOrTrip) =
        subscribe(CONNECTIONS, listOf(connection))
    override suspend fun getSubscribedConnections() = list<NotificationConnectionOrTrip>(CONNECTIONS)
    override suspend fun unsubscribeConnections(ids: List<Long>) = unsubscribe(CONNECTIONS, ids)

    override suspend fun deleteProfileSubscription(): Pair<BelteriaError, Boolean> {
        val (e, body) = call(HTTPMethod.DELETE, "/profiles/${profile.id}/subscriptions")
        // True only when the body is exactly "true"; an error leaves body null, which gives false.
        return e to (body == "true")
    }

    /**
     * reified T lets encodeToString pick the serializer for List<T>.
     */
    private suspend inline fun <reified T> subscribe(kind: String, items: List<T>) =
        call(HTTPMethod.POST, "/profiles/${profile.id}/$kind", json.encodeToString(items)).first

    private suspend inline fun <reified T> list(kind: String): Pair<BelteriaError, List<T>?> {
        val (e, body) = call(HTTPMethod.GET, "/profiles/${profile.id}/$kind")
        // On error the list is null; on success the body is decoded as a JSON array.
        return e to body?.let { json.decodeFromString<List<T>>(it) }
    }

    /**
     * The ids are joined by commas: [3, 7] gives "?ids=3,7", and an empty list gives "?ids=".
     */
    private suspend fun unsubscribe(kind: String, ids: List<Long>) =
        call(HTTPMethod.DELETE, "/profiles/${profile.id}/$kind?ids=${ids.joinToString(",")}").first

    /** The answer's body on success, else the error. */
    private suspend fun call(method: HTTPMethod, path: String, body: String? = null): Pair<BelteriaError, String?> {
        // Only IOException is caught here and reported as code -1; other exceptions reach the
        // caller.
        val response = try {
            val url = subscriptionServiceBaseUrl.trimEnd('/') + path
            http.request(method, url, mapOf("Content-Type" to "application/json"), body?.toByteArray())
        } catch (e: IOException) {
            log.error(e) { "$method $path failed" }
            return BelteriaError(-1, e.message) to null
        }
        val text = response.body?.decodeToString()
        log.info { "$method $path: ${response.statusCode}" }
        // On failure, the body text becomes the error message and the second element is null.
        return if (response.statusCode.isSuccessful) BelteriaError.success to text
        else BelteriaError(response.statusCode.code, text) to null
    }

    private companion object {
        const val LINES = "lines"
        const val STOPS = "stops"
        const val TRIPS = "trips"
        const val CONNECTIONS = "connections"
    }
}
