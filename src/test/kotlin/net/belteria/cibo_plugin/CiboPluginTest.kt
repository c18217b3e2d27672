/*
 * Exercises the check-in/check-out plugin end to end through a Host that launches MainActivity and
 * carries method calls and status-stream messages as the Dart side would. setUp subscribes to the
 * status stream, launches the activity and calls init against the test server from
 * StandInServers.start(). Status messages, and error replies read from their message text, are
 * parsed into JSON objects in events, and event() polls that list, removing each match it returns.
 * Tests log in with a clock-derived token and then go through check-in, check-out, resume, nearby
 * stops, ticket queries, notifications and logs, checking both replies and events.
 */
package net.belteria.cibo_plugin

import com.ixvatro.SWNCompanion.MainActivity
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CommonOption
import net.belteria.cibo.Stop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.StandInServers

@RunWith(RobolectricTestRunner::class)
class CiboPluginTest {
    /**
     * Holds every status message that event() has not yet taken, in arrival order, so refusals
     * sent as errors sit next to ordinary events.
     */
    private val events = mutableListOf<JsonObject>()
    private val host = Host(MainActivity::class.java)
    /**
     * System.nanoTime() gives each test instance its own token, so tests do not share one user
     * token.
     */
    private val token = "user-${System.nanoTime()}"

    @Before
    fun setUp() {
        host.listen("belteria.cibo/ciboStatusStream") {
            // Error messages must be JSON text and other values must be Strings; anything else
            // makes the parse or the cast throw.
            events += Json.parseToJsonElement(if (it is Host.Error) it.message!! else it as String).jsonObject
        }
        host.launch()
        init()
    }

    /**
     * Organization and client get the same value, so init("demo") switches both at once.
     */
    private fun init(organization: String = "vrn") = call("init", mapOf(
        "organization" to organization, "client" to organization,
        "url" to StandInServers.start() + "/cico", "isDebugMode" to false
    ))

    /**
     * Defaults to the cibo method channel; tests pass the navigation channel explicitly when they
     * need that plugin.
     */
    private fun call(method: String, arguments: Any? = null, channel: String = "belteria.cibo/ciboMethods") =
        host.call(channel, method, arguments)

    /** Waits up to 5 s for the next event of [type] and takes it. */
    private fun event(type: String): JsonObject {
        repeat(100) {
            // Searching the whole list lets events of other types wait while the test takes the
            // one it wants; removing the match makes the next call for the same type return the
            // following one.
            events.firstOrNull { it.text("type") == type }?.let { events.remove(it); return it }
            host.wait(0.05)
        }
        // The failure lists every event not taken, which shows what arrived instead.
        throw AssertionError("no $type in $events")
    }

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    /**
     * Reads a string field one level down, such as error.code, which errorCode then turns into an
     * Int.
     */
    private fun JsonObject.at(key: String, inner: String) = getValue(key).jsonObject.text(inner)

    private fun errorCode(type: String) = event(type).at("error", "code").toInt()

    private fun login() = call("login", mapOf("token" to token, "validToInSecondsSinceNow" to "3600"))

    /**
     * The stop and the check-in data carry the same stop_nets option, so a test can change the
     * network and its number while the rest matches hbf.
     */
    private fun stop(name: String, id: String, net: String = "vrn", number: Int = 400) =
        listOf(CommonOption("stop_nets", """[{"name":"$net","number":$number}]""")).let { options ->
            CheckInData(Stop(name, id, commonOptions = options), 1, 0, 0, 0, false, discountCard = null, commonOptions = options)
        }

    private val hbf = stop("Mannheim Hbf", "de:08222:2417")
    /**
     * This JSON form of the stop is what checkOut sends as ciboStop.
     */
    private val hbfJson = Json.encodeToString(Stop.serializer(), hbf.stop)

    private fun checkIn(data: CheckInData = hbf) = call("checkIn", mapOf("checkInData" to data.toJson()))

    /**
     * checkOut waits for DID_CHECK_OUT itself, so a following isCheckedIn sees the finished
     * check-out.
     */
    private fun checkOut(stop: String) = call("checkOut", mapOf("ciboStop" to stop)).also { event("DID_CHECK_OUT") }

    @Test
    fun initLoginAndLogout() {
        // Dart listens anew after init: the events go to the new listener
        val relistened = mutableListOf<Any?>()
        host.listen("belteria.cibo/ciboStatusStream") { relistened += it }
        // login replies with an empty string at once; its LOGIN_SUCCEEDED message comes later,
        // hence the wait.
        assertEquals("", login())
        host.wait(0.5)
        // single() also proves that exactly one message reached the new listener.
        assertTrue(relistened.single().toString().contains("LOGIN_SUCCEEDED"))
        assertEquals(token, call("getAccessToken"))
        call("logout")
        // After logout the access token reads back as an empty string, not null.
        assertEquals("", call("getAccessToken"))
        // Re-initialising with "demo" and asking for order windows adds no message for the new
        // listener: its size is still 1 after the wait.
        init("demo")
        assertEquals("", call("getOrderWindows"))
        host.wait(0.5)
        assertEquals(1, relistened.size)
    }

    @Test
    fun checkInAndCheckOut() {
        login()
        checkIn()
        val ticket = event("DID_CHECK_IN").getValue("ticket").jsonObject
        // The last posted notification shows that the check-in also reached the notification area.
        assertTrue(host.notifications.last().extras.getCharSequence("android.text")!!.startsWith("Checked in at Mannheim Hbf"))
        assertEquals(true, call("isCheckedIn"))
        assertEquals(hbf.stop.globalId, CheckInData.fromJson(call("getCurrentCheckInData") as String)!!.stop.globalId)
        assertEquals(ticket.text("tripId"), Json.parseToJsonElement(call("getCurrentTicket") as String).jsonObject.text("tripId"))
        checkOut(hbfJson)
        assertEquals(false, call("isCheckedIn"))
        // getCurrentCheckInData still returns the last stop after check-out, so the check-in data
        // outlives the trip.
        assertEquals(hbf.stop.globalId, CheckInData.fromJson(call("getCurrentCheckInData") as String)!!.stop.globalId)
    }

    @Test
    fun checkInRefusalsComeAsErrorEvents() {
        login()
        call("logout")
        // A check-in after logout is refused through an ERROR_CHECK_IN_FAILED event carrying code
        // 5, not through a failed call.
        checkIn()
        assertEquals(5, errorCode("ERROR_CHECK_IN_FAILED"))
        login()
        // A stop tagged with another network and number is refused with the fare-area text,
        // checked by message rather than by code.
        checkIn(stop("Karlsruhe Hbf", "de:08212:90", "kvv", 100))
        assertEquals("The stop is outside the fare area. Check-in is not possible.",
            event("ERROR_CHECK_IN_FAILED").at("error", "message"))
        // A stop that keeps the vrn/400 tag but has this id gets code 8.
        checkIn(stop("Berlin Hbf", "de:11000:900003201"))
        assertEquals(8, errorCode("ERROR_CHECK_IN_FAILED"))
        checkIn()
        event("DID_CHECK_IN")
        // Counts the "Ready to check in." notifications after a successful check-in, as the
        // baseline for the check after check-out.
        val started = host.notifications.count { it.extras.getCharSequence("android.text") == "Ready to check in." }
        checkIn()
        // A second check-in while the trip runs gets code -1003.
        assertEquals(-1003, errorCode("ERROR_CHECK_IN_FAILED"))
        // the trip's service goes on: the check-out starts none anew
        checkOut(hbfJson)
        // An equal count means the check-out posted no further "Ready to check in." notification.
        assertEquals(started, host.notifications.count { it.extras.getCharSequence("android.text") == "Ready to check in." })
    }

    @Test
    fun resumeAfterRestart() {
        login()
        call("resumeCurrentTrip")
        // With no stored trip, resume reports the text "false" as its data.
        assertEquals("false", event("RESUME_TRIP_RESULT").text("data"))
        checkIn()
        event("DID_CHECK_IN")
        call("init", mapOf("efa" to "", "isDebugMode" to false), "belteria.navigation/methodChannel")
        host.restart()
        // The restarted activity needs init again before resumeCurrentTrip, which then finds the
        // trip kept across the restart.
        init()
        call("resumeCurrentTrip")
        assertEquals("true", event("RESUME_TRIP_RESULT").text("data"))
        assertEquals(true, call("isCheckedIn"))
        checkOut(hbfJson)
    }

    @Test
    fun nearbyStopsAndTicketQueries() {
        login()
        // The same call gives code 2 before host.grant(), 6 after granting with no fix yet, and 7
        // with a fix at 50.0, 10.0.
        call("getNearbyStops")
        assertEquals(2, errorCode("ERROR_NEARBY_STOPS_FAILED"))
        host.grant()
        call("getNearbyStops")
        assertEquals(6, errorCode("ERROR_NEARBY_STOPS_FAILED"))
        host.location(50.0, 10.0)
        call("getNearbyStops")
        assertEquals(7, errorCode("ERROR_NEARBY_STOPS_FAILED"))
        host.location(49.4038, 8.6755)
        // Drops leftover events so that event() takes the NEARBY_STOPS from this request.
        events.clear()
        call("getNearbyStops")
        val stop = event("NEARBY_STOPS").getValue("stops").jsonArray.single().toString()
        // The returned stop and its options replace hbf's, so check-in and check-out use exactly
        // what the server sent.
        val data = Json.decodeFromString(Stop.serializer(), stop).let { hbf.copy(stop = it, commonOptions = it.commonOptions) }
        checkIn(data)
        event("DID_CHECK_IN")
        checkOut(stop)

        call("getOrderWindows")
        // The window id comes as text and is parsed to Long; the later calls pass it as an Int.
        val window = event("ORDER_WINDOWS").getValue("orderWindows").jsonArray.single().jsonObject.text("id").toLong()
        call("getMyTicketsByOrderWindow", mapOf("orderWindowId" to window.toInt()))
        val ticket = event("MY_TICKETS_BY_ORDER_WINDOW").getValue("myTickets").jsonArray.single().jsonObject
        assertEquals("Heidelberg Hbf", ticket.text("to"))
        call("getMyTicketsByTimespan", mapOf("from" to "2000-01-01", "to" to "2100-01-01"))
        // Equality compares the whole ticket JSON, so both queries must return identical objects.
        assertEquals(ticket, event("MY_TICKETS_BY_TIMESPAN").getValue("myTickets").jsonArray.single())
        call("getTicketDetails", mapOf("ticketId" to ticket.text("id").toInt()))
        assertEquals(ticket, event("TICKET_DETAILS").getValue("myTicket"))
        call("getCiBoTicketDetails", mapOf("ticketOrderId" to window.toInt()))
        // The ticket's price must equal the order's sumOfPrices, as the order holds this single
        // ticket.
        assertEquals(ticket.text("price"), event("CIBO_TICKET_DETAILS").at("ticketDetails", "sumOfPrices"))
        call("getTicketDetails", mapOf("ticketId" to 999999))
        // An unknown ticket id gives code -1012.
        assertEquals(-1012, errorCode("ERROR_TICKET_DETAILS_FAILED"))
    }

    @Test
    fun ruleNotificationInForegroundIsAnEvent() {
        login()
        host.grant()
        checkIn()
        event("DID_CHECK_IN")
        // A mock fix at Hbf with the app in front arrives as a DISPLAY_NOTIFICATION event marked
        // as forced check-out, and the trip ends with checkOutType BeOutFakeGPS.
        host.location(49.4797, 8.4699, mock = true)
        assertEquals("true", event("DISPLAY_NOTIFICATION").at("notification", "isForcedCheckOut"))
        assertEquals("BeOutFakeGPS", event("DID_CHECK_OUT").at("checkOutData", "checkOutType"))
    }

    @Test
    fun ruleNotificationInBackgroundIsTappedAndClicked() {
        login()
        host.grant()
        checkIn()
        event("DID_CHECK_IN")
        // In the background the same mock fix ends the trip too, but its text goes to a system
        // notification instead of an event.
        host.background()
        host.location(49.4797, 8.4699, mock = true)
        event("DID_CHECK_OUT")
        assertEquals("A mock location was detected.", host.notifications.last().extras.getCharSequence("android.text"))
        // Tapping that notification delivers DISPLAY_NOTIFICATION with code "6" once the app is
        // reached.
        host.tap()
        assertEquals("6", event("DISPLAY_NOTIFICATION").at("notification", "code"))
        // the navigation service's notification is the one that says it was clicked
        call("init", mapOf("efa" to "", "isDebugMode" to false), "belteria.navigation/methodChannel")
        // Starting navigation posts the navigation service's notification, which the next tap
        // targets.
        call("startNavigation", mapOf("parameters" to "{\"legs\":[]}", "efa" to "", "isDebugMode" to false), "belteria.navigation/methodChannel")
        host.tap()
        event("NOTIFICATION_CLICKED")
    }

    @Test
    fun notificationActionContinuesOrChecksOut() {
        login()
        checkIn()
        event("DID_CHECK_IN")
        // For notification 10, actionCode 0 leaves the trip running after half a second, while
        // actionCode 1 below checks out with type AssistRemindToCheckOut and a
        // DISPLAY_NOTIFICATION with code "16".
        call("handleNotificationAction", mapOf("notificationCode" to 10, "actionCode" to 0))
        host.wait(0.5)
        assertEquals(true, call("isCheckedIn"))
        call("handleNotificationAction", mapOf("notificationCode" to 10, "actionCode" to 1))
        assertEquals("16", event("DISPLAY_NOTIFICATION").at("notification", "code"))
        assertEquals("AssistRemindToCheckOut", event("DID_CHECK_OUT").at("checkOutData", "checkOutType"))
    }

    @Test
    fun logFilesHoldTheLogLines() {
        login()
        call("getOrderWindows")
        event("ORDER_WINDOWS")
        val paths = call("getLogFilePaths") as List<*>
        // single() requires exactly one log file, and it must hold the order-window request path
        // logged by the call above.
        assertTrue(File(paths.single() as String).readText().contains("/CiCo/OrderWindows"))
        assertEquals("", call("setConsoleLoggingEnabled", mapOf("isDebugMode" to false)))
    }
}
