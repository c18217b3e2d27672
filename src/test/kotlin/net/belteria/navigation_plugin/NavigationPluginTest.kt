/*
 * Drives the navigation plugin through its method channel, as the Dart side does, on top of
 * NavigationTestBase. Each test calls the plugin and then checks the recorded events, the
 * notifications Robolectric's NotificationManager shadow still holds, the log file or the
 * console-logging flag. The tests also cover calls that bypass the channel: the plugin's connector
 * directly and a service created without the activity.
 */
package net.belteria.navigation_plugin

import com.ixvatro.SWNCompanion.MainActivity
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.logger.Logging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One test a job, through the method channel as the Dart side calls it. */
class NavigationPluginTest : NavigationTestBase() {

    /**
     * An ended navigation service leaves this list empty, which the stop and destroy tests rely
     * on.
     */
    private fun activeNotifications() =
        shadowOf(host.app.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    @Test
    fun appRegistersPluginAndStopsNavigationServiceOnDestroy() {
        assertNotNull((host.activity as MainActivity).navigationPlugin)
        start()
        assertEquals(1, activeNotifications().size)
        // Destroying the activity removes the navigation notification posted by start().
        host.destroy()
        assertTrue(activeNotifications().isEmpty())
    }

    @Test
    fun initRepliesAndSetsConsoleLogging() {
        assertEquals("", init())
        // The base class's init passes isDebugMode true, which turns console logging on;
        // logFilesAndConsoleLogging shows false turning it off.
        assertTrue(Logging.consoleLoggingEnabled)
    }

    @Test
    fun startNavigationFollowsFixesWithStatesAndNotifications() {
        start()
        host.location(49.4796, 8.4696)
        assertEquals(listOf("Walk", "EnterVehicle"), states())
        assertEquals(1, events("LOCATION_UPDATE").size)
        // Departure shows "n.a." because no leg of JOURNEY carries a departure time.
        assertEquals(listOf("Navigation", "Walk to Hbf", "Departure at n.a."), shownTexts())
    }

    @Test
    fun resumeTrackingPlacesUserByFirstFix() {
        start(method = "resumeTracking")
        // resumeTracking posts no state until the first fix arrives.
        assertTrue(states().isEmpty())
        host.location(49.4834, 8.4713, 9f)
        assertEquals(listOf("ExitVehicle"), states())
        assertEquals("2", events("STATE_CHANGE")[0]["index"]!!.jsonPrimitive.content)
    }

    @Test
    fun stopNavigationReportsStopAndEndsService() {
        start()
        call("stopNavigation")
        assertEquals(1, events("STOP_NAVIGATION").size)
        assertTrue(activeNotifications().isEmpty())
        // stopped before the service has connected: the connection starts nothing
        val stateCount = states().size
        (host.activity as MainActivity).navigationPlugin!!.navigationLibConnector!!.startNavigation(JOURNEY, true)
        // The connector started directly and stopped at once must not come up later: the next fix
        // adds no state and posts no notification.
        call("stopNavigation")
        host.location(49.4796, 8.4696)
        assertEquals(stateCount, states().size)
        assertTrue(activeNotifications().isEmpty())
    }

    @Test
    fun stickyRestartWithoutIntentOpensTheLauncherActivity() {
        // A freshly created service gets a null intent, as Android passes when it restarts a
        // sticky service, and must still post one notification.
        Robolectric.buildService(NavigationService::class.java).create().get().onStartCommand(null, 0, 1)
        val opens = shadowOf(activeNotifications().single().contentIntent).savedIntent.component!!.className
        assertEquals(MainActivity::class.java.name, opens)
    }

    @Test
    fun getNavigationActionsListsJourneySteps() {
        start()
        val actions = Json.parseToJsonElement(call("getNavigationActions") as String).jsonArray
        // The two legs of JOURNEY give these four states in this order.
        assertEquals(listOf("Walk", "EnterVehicle", "InVehicle", "ExitVehicle"), actions.map { it.jsonObject["state"]!!.jsonPrimitive.content })
    }

    @Test
    fun answerContinueToUnclearPositionBoards() {
        start()
        host.location(49.4796, 8.4696)
        // With third argument 1.5f the position stays unclear and POSITION_UNCLEARED offers
        // EnterVehicle; answering Continue then boards.
        host.location(49.4812, 8.4703, 1.5f)
        assertTrue(events("POSITION_UNCLEARED")[0]["navigationAction"]!!.jsonPrimitive.content.contains("EnterVehicle"))
        call("navigationActionCallback", "Continue")
        assertEquals("InVehicle", states().last())
    }

    @Test
    fun recalculateFromCoordinateReportsNewJourneyToDestination() {
        start()
        call("recalculateFromCoordinate", mapOf("lat" to 49.4834, "lon" to 8.4713))
        val event = await("NEW_REQUEST")
        assertEquals("Recalculation", event["reason"]!!.jsonPrimitive.content)
        // The new request's originalJson still names the journey's destination, Wasserturm.
        assertTrue(event["originalJson"]!!.jsonPrimitive.content.contains("de:08222:2440"))
    }

    @Test
    fun triggerStopRadarReportsLinesAtNearbyStops() {
        start()
        host.location(49.4796, 8.4696)
        // The call itself replies with an empty string; the results come later as
        // VEHICLE_INFO_RESPONSE and VEHICLE_INFO_UPDATE events.
        assertEquals("", call("triggerStopRadar", 300))
        assertEquals(true.toString(), await("VEHICLE_INFO_RESPONSE")["successful"].toString())
        assertEquals("[\"Straßenbahn 1\"]", events("VEHICLE_INFO_UPDATE")[0]["services"].toString())
    }

    @Test
    fun logFilesAndConsoleLogging() {
        start()
        val paths = call("getLogfilePaths") as List<*>
        assertTrue(File(paths.single() as String).readText().contains("State Walk"))
        call("setConsoleLoggingEnabled", mapOf("isDebugMode" to false))
        assertTrue(!Logging.consoleLoggingEnabled)
    }

    @Test
    fun actionErrorsForPermissionJourneyAndPosition() {
        init()
        call("startNavigation", mapOf("parameters" to JOURNEY, "efa" to "", "isDebugMode" to false))
        // Only the first startNavigation runs without host.grant(), which start() calls, so the
        // errors come in this order: NoPermission, InvalidJourney for no legs, InvalidJourney for
        // the origin without a coordinate, and NoPosition for stop radar before any fix.
        start("{\"legs\":[]}")
        // a walk from an origin without a coordinate has no path to follow
        start(JOURNEY.replace(",\"coord\":[49.479,8.465]", ""))
        call("triggerStopRadar", 300)
        assertEquals(listOf("NoPermission", "InvalidJourney", "InvalidJourney", "NoPosition"), events("ACTION_ERROR").map { it["error"]!!.jsonPrimitive.content })
    }
}
