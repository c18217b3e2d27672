/*
 * Tests the personalization plugin over its method channel against the test server from
 * StandInServers.start(). setUp launches MainActivity, calls init and stores the main request
 * parameters; each test then logs in with a code and verifier and drives profile, payment, booking
 * or entitlement calls. json() parses successful replies, while call() turns a Host.Error into
 * "error CODE" text so refusals compare as strings. The last test listens anew on the event
 * channel to catch the TOKEN_REFRESHED event sent when expired tokens are renewed.
 */
package net.belteria.personalization_plugin

import com.ixvatro.SWNCompanion.MainActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.PersonalizationServer
import standin.StandInServers

@RunWith(RobolectricTestRunner::class)
class PersonalizationPluginTest {
    private val events = mutableListOf<Any?>()
    /**
     * Built in setUp rather than at declaration, so the parameters carry the URL that
     * StandInServers.start() returns.
     */
    private lateinit var host: Host
    private lateinit var parameters: String

    @Before
    fun setUp() {
        // getMainRequestParameters must return this exact string, since loginKeepsTokenUntilLogout
        // compares it verbatim.
        parameters = """{"url":"${StandInServers.start()}/personalization","clientId":"swn-app","redirectUri":"swn://login"}"""
        host = Host(MainActivity::class.java)
        host.listen("belteria.personalization/eventChannel") { events += it }
        host.launch()
        call("init", mapOf("isDebugMode" to false))
        call("setMainRequestParameters", mapOf("parameters" to parameters))
    }

    /** The reply as Dart gets it: the value, "error CODE", or Host.NoReply. */
    private fun call(method: String, arguments: Any? = null) =
        host.call("belteria.personalization/methodChannel", method, arguments).let { if (it is Host.Error) "error ${it.code}" else it }

    /**
     * The cast throws when the reply is not a String, so json() is used only where success is
     * expected and refusals go through call().
     */
    private fun json(method: String, arguments: Any? = null) = Json.parseToJsonElement(call(method, arguments) as String)

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    private fun login() = json("login", mapOf("code" to "c0de", "codeVerifier" to "v3rifier")).jsonObject

    @Test
    fun loginKeepsTokenUntilLogout() {
        assertEquals(false, call("getLoginStatus"))
        val token = login()
        assertEquals(true, call("getLoginStatus"))
        assertEquals(parameters, call("getMainRequestParameters"))
        assertEquals("ACTIVE", json("getUserStatus").jsonObject.text("status"))
        // A refresh yields an access token different from the one login gave.
        assertNotEquals(token.text("access_token"), json("refreshToken").jsonObject.text("access_token"))
        assertEquals("", call("logout"))
        assertEquals(false, call("getLoginStatus"))
        // Without a login getUserProfile gives code -1; logsAreWritten shows the same call logging
        // "Not logged in".
        assertEquals("error -1", call("getUserProfile"))
    }

    @Test
    fun profileChangesReachTheServer() {
        login()
        val userId = json("getUserProfile").jsonObject.text("userId")
        val profile = mapOf("userId" to userId, "profileAsJson" to """{"firstName":"Anne"}""")
        assertEquals("Anne", json("updateUserProfile", profile).jsonObject.text("firstName"))
        // The same profile with another userId is refused with 403.
        assertEquals("error 403", call("updateUserProfile", profile + ("userId" to "someone-else")))
        val userName = mapOf("changeUserNameDataAsJson" to """{"userName":"anne.b"}""")
        assertEquals("anne.b", json("changeUserName", userName).jsonObject.text("userName"))
        val question = mapOf("userPropertyId" to "sq", "changeSecurityQuestionParameterAsJson" to """{"answer":"Rex"}""")
        val properties = json("changeSecurityQuestion", question).jsonObject.getValue("properties").jsonObject
        // The answer is stored under the id passed as userPropertyId.
        assertEquals("Rex", properties.getValue("sq").jsonObject.text("answer"))
        json("confirmMarketing", mapOf("MarketingDataAsJson" to """{"newsletter":true}"""))
        // The new password matters below: deletion with the old one is refused with 403.
        json("changePassword", mapOf("changePasswordDataAsJson" to """{"oldPassword":"secret1","newPassword":"s2"}"""))
        json("deactivateUserProfile", mapOf("DeactivationDataAsJson" to """{"reason":"test"}"""))
        // Deactivation changes the status while the session stays logged in.
        assertEquals("DEACTIVATED", json("getUserStatus").jsonObject.text("status"))
        assertEquals("error 403", call("deleteUserProfile", mapOf("name" to userId, "password" to "secret1")))
        json("deleteUserProfile", mapOf("name" to userId, "password" to "s2"))
        // After deletion the profile is gone and reads fail with 404.
        assertEquals("error 404", call("getUserProfile"))
        // createProfile makes a new active profile whose loginHint echoes the idToken.
        val created = json("createProfile", mapOf("provider" to "google", "idToken" to "anne@example.org")).jsonObject
        assertEquals("anne@example.org", created.text("loginHint"))
        assertEquals("ACTIVE", json("getUserStatus").jsonObject.text("status"))
    }

    @Test
    fun paymentStaysUnpaid() {
        login()
        val pairingId = json("requestPairingKeys").jsonObject.text("pairingId")
        val agreement = mapOf("pairingId" to pairingId)
        assertEquals("UNPAID", json("requestPaymentAgreement", agreement).jsonObject.text("status"))
        val providers = json("getUserPaymentProvider").jsonArray.map { it.jsonObject.text("status") }
        // Three providers, all still UNPAID after the agreement request.
        assertEquals(listOf("UNPAID", "UNPAID", "UNPAID"), providers)
        val confirm = mapOf("providerName" to "PAYPAL", "userId" to "pp-7")
        assertEquals("pp-7", json("requestUserPaymentConfirmUpdate", confirm).jsonObject.text("providerId"))
        // An unknown provider name is refused with 404.
        assertEquals("error 404", call("requestUserPaymentUpdate", mapOf("providerName" to "CASH")))
        json("postCustomerFavourPaymethod", mapOf("FavourPaymethodDataAsJson" to """{"paymethod":"SEPA"}"""))
        val infos = json("getCustomerPaymentInfos").jsonObject
        // The favoured pay method comes back in the payment infos under "favour".
        assertEquals("SEPA", infos.getValue("favour").jsonObject.text("paymethod"))
        assertEquals("UNPAID", json("getPaymentData").jsonObject.text("status"))
    }

    @Test
    fun bookingOnDemandTripsAndEntitlements() {
        login()
        val trip = """{"departureTime":"2031-01-01T10:00:00+01:00","from":"A","to":"B"}"""
        val id = json("addBookingOnDemandTrip", mapOf("tripAsJson" to trip)).jsonObject.text("id")
        // A minDateTime before the trip's departure lists just that trip.
        val later = json("getBookingOnDemandTrips", mapOf("minDateTime" to "2030-12-31T00:00:00+01:00")).jsonArray
        assertEquals(listOf(id), later.map { it.jsonObject.text("id") })
        json("deleteBookingOnDemandTrip", mapOf("tripId" to id))
        // A second delete of the same trip gets 404.
        assertEquals("error 404", call("deleteBookingOnDemandTrip", mapOf("tripId" to id)))
        val withDocument = json("requestTicketEntitlements", mapOf("usage" to 2, "enableDocument" to true)).jsonArray
        assertEquals("ST-2025-U1001", withDocument.single().jsonObject.text("document"))
        // Asked by id without enableDocument, the entitlement has no document field, so the lookup
        // gives null.
        val plain = json("requestTicketEntitlements", mapOf("id" to "ent-1")).jsonArray.single().jsonObject
        assertEquals("Deutschlandticket" to null, plain.text("name") to plain["document"])
    }

    @Test
    fun logsAreWritten() {
        // setConsoleLoggingEnabled replies with an empty string; the profile call without a login
        // then writes the log line checked below.
        assertEquals("", call("setConsoleLoggingEnabled", mapOf("isDebugMode" to false)))
        call("getUserProfile")
        val paths = call("getLogsFile") as List<*>
        assertTrue(java.io.File(paths.single() as String).readText().contains("Not logged in"))
    }

    @Test
    fun missingArgumentsAndExpiredToken() {
        // A missing code fails with MISSING_ARGUMENT and a missing codeVerifier with 400; neither
        // logs in.
        assertEquals("error MISSING_ARGUMENT", call("login", mapOf("codeVerifier" to "v")))
        assertEquals("error 400", call("login", mapOf("code" to "c0de")))
        assertEquals(false, call("getLoginStatus"))
        login()
        // Dart listens anew after init: the events go to the new listener
        val relistened = mutableListOf<Any?>()
        host.listen("belteria.personalization/eventChannel") { relistened += it }
        // After the server expires the tokens, getUserStatus still succeeds, and exactly one
        // TOKEN_REFRESHED event reaches the new listener.
        PersonalizationServer.expireAccessTokens()
        assertEquals("ACTIVE", json("getUserStatus").jsonObject.text("status"))
        assertTrue(relistened.single().toString().startsWith("""{"type":"TOKEN_REFRESHED""""))
    }
}
