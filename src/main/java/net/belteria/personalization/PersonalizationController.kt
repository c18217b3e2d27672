/*
 * Sends authenticated calls to a personalization backend and keeps the OAuth tokens between app
 * runs. Login and refresh post a form to the "token" path, save the raw JSON answer in
 * SharedPreferences and decode it into a Token. Every other call goes through call(), which adds
 * the bearer access token and, on a 401, refreshes once and sends again. All work runs in
 * perform(), a GlobalScope coroutine that turns the response or any thrown exception into a
 * (result, error) pair and hands it to the callback on mainDispatcher. mainRequestParameters must
 * be set before any request, since every URL and the client_id come from it.
 */
package net.belteria.personalization

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.belteria.common.error.BelteriaError
import net.belteria.common.http.HTTPClient
import net.belteria.common.http.HTTPMethod
import net.belteria.common.logger.Logging
import net.belteria.common.util.concurrent.mainDispatcher
import net.belteria.common.util.jsonNonstrict
import net.belteria.personalization.data.MainRequestParameters

/** Gets the server's JSON body, or the error: the HTTP status, or -1 when no answer came. */
typealias PersonalizationCallback = (result: String?, error: BelteriaError?) -> Unit

/**
 * Calls the personalization backend named by [mainRequestParameters]. The tokens that login gets
 * are kept in the app's preferences for the calls after it; a call answered 401 refreshes them and
 * is sent once more. Callbacks run on mainDispatcher.
 */
class PersonalizationController private constructor(private val preferences: SharedPreferences) {

    /**
     * Holds the two fields read from the token endpoint's JSON answer: send puts accessToken in
     * the Authorization header, and refresh sends refreshToken.
     */
    @Serializable
    private class Token(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String
    )

    private val logger = Logging.logger("PersonalizationController")
    private val http = HTTPClient()
    /**
     * Restored from the raw JSON that storeToken saved, so a login survives restarts; null means
     * logged out.
     */
    private var token = preferences.getString(TOKEN, null)?.let { jsonNonstrict.decodeFromString<Token>(it) }

    var mainRequestParameters = preferences.getString(PARAMETERS, null)?.let { MainRequestParameters.fromJson(it) }
        set(value) {
            field = value
            // Saved as soon as it is set. A null value is written as null, which SharedPreferences
            // treats as removing the key, and fromJson yields null for saved text it cannot read.
            preferences.edit().putString(PARAMETERS, value?.toJson()).apply()
        }

    /** Gets the server's new token JSON whenever a call had to refresh the expired token. */
    var onTokenRefreshed: ((String) -> Unit)? = null

    /**
     * Only checks that a token is stored; it says nothing about whether the server still accepts
     * the access token.
     */
    val isLoggedIn get() = token != null

    /** Exchanges the sign-in [code] and its PKCE [codeVerifier] for tokens; answers the token JSON. */
    fun login(code: String, codeVerifier: String, callback: PersonalizationCallback) = perform(callback) {
        // fetchToken appends client_id. parameters() throws when no parameters are set, and
        // perform reports that as error -1.
        fetchToken(
            "grant_type" to "authorization_code", "code" to code, "code_verifier" to codeVerifier,
            "redirect_uri" to parameters().redirectUri
        )
    }

    /**
     * Answers error -1 without contacting the server when no token is stored, because refresh
     * throws.
     */
    fun refreshToken(callback: PersonalizationCallback) = perform(callback) { refresh() }

    /** Forgets the tokens at once; the server is told to revoke them in the background. */
    fun logout() {
        // Takes the refresh token before it is cleared; with no token, nothing is sent.
        val refreshToken = token?.refreshToken ?: return
        // Cleared before the request, so isLoggedIn turns false at once and later calls fail with
        // "Not logged in" whatever the server answers.
        storeToken(null)
        // The callback only logs failures; the caller gets no result.
        perform({ _, error -> error?.let { logger.warn { "Logout failed: $it" } } }) {
            http.request(HTTPMethod.POST, url("logout"), FORM, form("refresh_token" to refreshToken))
        }
    }

    fun requestUserStatus(callback: PersonalizationCallback) = call(HTTPMethod.GET, "status", callback)

    fun requestUserProfile(callback: PersonalizationCallback) = call(HTTPMethod.GET, "profile", callback)

    fun createProfile(provider: String, loginHint: String?, callback: PersonalizationCallback) =
        call(HTTPMethod.POST, "profile", callback, buildJsonObject {
            put("provider", provider)
            // A null loginHint is written as JSON null, e.g. {"provider":"x","loginHint":null}.
            put("loginHint", loginHint)
        }.toString())

    /**
     * userId is form-encoded into the path by encode, so "a b/c" becomes "a+b%2Fc".
     */
    fun updateUserProfile(profileJson: String, userId: String, callback: PersonalizationCallback) =
        call(HTTPMethod.PUT, "profile/${encode(userId)}", callback, profileJson)

    fun deleteUserProfile(userId: String, password: String, callback: PersonalizationCallback) =
        call(HTTPMethod.DELETE, "profile/${encode(userId)}", callback, buildJsonObject { put("password", password) }.toString())

    fun deactivateUserProfile(deactivationJson: String, callback: PersonalizationCallback) =
        call(HTTPMethod.POST, "profile/deactivate", callback, deactivationJson)

    fun confirmMarketing(marketingJson: String, callback: PersonalizationCallback) =
        call(HTTPMethod.POST, "profile/marketing", callback, marketingJson)

    fun changePassword(changePasswordJson: String, callback: PersonalizationCallback) =
        call(HTTPMethod.POST, "profile/password", callback, changePasswordJson)

    fun changeUserName(changeUserNameJson: String, callback: PersonalizationCallback) =
        call(HTTPMethod.POST, "profile/username", callback, changeUserNameJson)

    fun changeSecurityQuestion(parameterJson: String, userPropertyId: String, callback: PersonalizationCallback) =
        call(HTTPMethod.PUT, "profile/properties/${encode(userPropertyId)}", callback, parameterJson)

    fun requestPairingKeys(callback: PersonalizationCallback) = call(HTTPMethod.GET, "payment/pairingkeys", callback)

    fun requestPaymentAgreement(pairingId: String, callback: PersonalizationCallback) =
        call(HTTPMethod.GET, "payment/agreement/${encode(pairingId)}", callback)

    fun requestUserPaymentProvider(callback: PersonalizationCallback) = call(HTTPMethod.GET, "payment/providers", callback)

    fun requestPaymentConfirmUpdate(providerName: String, providerId: String, callback: PersonalizationCallback) =
        call(HTTPMethod.POST, "payment/providers/${encode(providerName)}/confirm", callback,
            buildJsonObject { put("providerId", providerId) }.toString())

    fun requestPaymentUpdate(providerName: String, callback: PersonalizationCallback) =
        call(HTTPMethod.POST, "payment/providers/${encode(providerName)}", callback)

    fun postCustomerFavourPaymethod(favourPaymethodJson: String, callback: PersonalizationCallback) =
        call(HTTPMethod.POST, "payment/favour", callback, favourPaymethodJson)

    fun getCustomerPaymentInfos(callback: PersonalizationCallback) = call(HTTPMethod.GET, "payment/infos", callback)

    fun requestPaymentData(callback: PersonalizationCallback) = call(HTTPMethod.GET, "payment/data", callback)

    /** Trips departing at or after [minDateTime] (ISO 8601); an empty one asks for all. */
    fun requestBookingOnDemandTrips(minDateTime: String, callback: PersonalizationCallback) =
        call(HTTPMethod.GET, "bod/trips?minDateTime=${encode(minDateTime)}", callback)

    fun addBookingOnDemandTrip(tripJson: String, callback: PersonalizationCallback) =
        call(HTTPMethod.POST, "bod/trips", callback, tripJson)

    fun deleteBookingOnDemandTrip(tripId: String, callback: PersonalizationCallback) =
        call(HTTPMethod.DELETE, "bod/trips/${encode(tripId)}", callback)

    /** The user's entitlements, only the one with [id] or of [usage] when given, with documents if asked. */
    fun requestTicketEntitlements(enableDocument: Boolean, usage: Int?, id: String?, callback: PersonalizationCallback) =
        call(HTTPMethod.GET, "entitlements?enableDocument=$enableDocument" +
            (usage?.let { "&usage=$it" } ?: "") + (id?.let { "&id=${encode(it)}" } ?: ""), callback)

    /**
     * Only a 401 leads to a refresh; any other status, success or not, goes straight to perform.
     * After a successful refresh, the same method, path and body are sent once more with the new
     * token, and a second 401 is returned as it is.
     */
    private fun call(method: HTTPMethod, path: String, callback: PersonalizationCallback, body: String? = null) =
        perform(callback) {
            val response = send(method, path, body)
            if (response.statusCode.code != 401) return@perform response
            val refreshed = refresh()
            // A failed refresh answers with the token endpoint's response, so the callback sees
            // that status instead of the first 401.
            if (!refreshed.statusCode.isSuccessful) return@perform refreshed
            // Runs on mainDispatcher before the retry, so listeners get the new token JSON even if
            // the retried call then fails; it is skipped when the refresh answer has no body.
            refreshed.body?.decodeToString()?.let { json -> withContext(mainDispatcher) { onTokenRefreshed?.invoke(json) } }
            send(method, path, body)
        }

    private suspend fun send(method: HTTPMethod, path: String, body: String?): HTTPClient.Response {
        // error() throws IllegalStateException, which perform turns into BelteriaError(-1, "Not
        // logged in").
        val accessToken = token?.accessToken ?: error("Not logged in")
        val headers = mapOf("Authorization" to "Bearer $accessToken", "Content-Type" to "application/json")
        return http.request(method, url(path), headers, body?.toByteArray())
    }

    private suspend fun refresh() =
        fetchToken("grant_type" to "refresh_token", "refresh_token" to (token?.refreshToken ?: error("Not logged in")))

    /** Posts to the token endpoint and keeps the tokens of a successful answer. */
    private suspend fun fetchToken(vararg fields: Pair<String, String>): HTTPClient.Response {
        // The form holds the given fields in order, then client_id; a refresh sends e.g.
        // grant_type=refresh_token&refresh_token=...&client_id=...
        val response = http.request(HTTPMethod.POST, url("token"), FORM, form(*fields, "client_id" to parameters().clientId))
        // Only a successful answer is stored. storeToken decodes before it writes, so a body that
        // does not decode throws and leaves the stored token as it was.
        if (response.statusCode.isSuccessful) storeToken(response.body?.decodeToString())
        return response
    }

    private fun storeToken(json: String?) {
        // A null json clears both the in-memory token and the saved copy.
        token = json?.let { jsonNonstrict.decodeFromString<Token>(it) }
        preferences.edit().putString(TOKEN, json).apply()
    }

    /**
     * Runs request on GlobalScope, so the caller never waits for the network.
     */
    private fun perform(callback: PersonalizationCallback, request: suspend () -> HTTPClient.Response) {
        GlobalScope.launch {
            val (result, error) = try {
                val response = request()
                // A missing body becomes "", so a successful call always hands the callback a
                // non-null result.
                val body = response.body?.decodeToString() ?: ""
                if (response.statusCode.isSuccessful) body to null
                else null to BelteriaError(response.statusCode.code, body).also { logger.error { "Request failed: $it" } }
            } catch (e: Exception) {
                // Any exception, from the network or from error() calls such as "Not logged in",
                // becomes code -1 with the exception's message.
                logger.error(e) { "Request failed" }
                null to BelteriaError(-1, e.message)
            }
            // The callback runs exactly once per call, on mainDispatcher.
            withContext(mainDispatcher) { callback(result, error) }
        }
    }

    /**
     * Throws IllegalStateException when unset; inside perform, that reaches the callback as error
     * -1.
     */
    private fun parameters() = mainRequestParameters ?: error("Main request parameters are not set")

    private fun url(path: String) = "${parameters().url.trimEnd('/')}/$path"

    /**
     * Each value is URL-encoded but names are not; the pairs are joined with "&".
     */
    private fun form(vararg fields: Pair<String, String>) =
        fields.joinToString("&") { (name, value) -> "$name=${encode(value)}" }.toByteArray()

    private fun encode(text: String) = URLEncoder.encode(text, "UTF-8")

    /**
     * TOKEN and PARAMETERS are keys in the "personalization" preferences file.
     */
    companion object {
        private const val TOKEN = "token"
        private const val PARAMETERS = "mainRequestParameters"
        private val FORM = mapOf("Content-Type" to "application/x-www-form-urlencoded")

        // Logging.init runs before the constructor creates the instance's logger.
        fun create(context: Context): PersonalizationController {
            Logging.init(context)
            return PersonalizationController(context.getSharedPreferences("personalization", Context.MODE_PRIVATE))
        }

        fun setConsoleLoggingEnabled(enabled: Boolean) {
            Logging.consoleLoggingEnabled = enabled
        }

        // Initialises logging itself, so log paths can be read without calling create.
        fun getLogFilePaths(context: Context): List<String> {
            Logging.init(context)
            return Logging.logFilePaths("personalization")
        }
    }
}
