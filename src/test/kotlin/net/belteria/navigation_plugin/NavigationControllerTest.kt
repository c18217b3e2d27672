/*
 * Runs the navigation manager along JOURNEY from NavigationTestBase by feeding fixes through
 * host.location and reading the events the base class records. Each test starts navigation or
 * resumes tracking with permission granted, then checks how fixes at the journey's stop
 * coordinates move the state, when a new journey is requested, and how callbacks, stop radar and
 * the log bundle behave.
 */
package net.belteria.navigation_plugin

import android.content.Context
import android.location.LocationManager
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The manager's rules for following fixes, its answers and its error paths. */
class NavigationControllerTest : NavigationTestBase() {

    @Test
    fun fixAtLaterStopSkipsAheadAndLastStopEndsNavigation() {
        start()
        // The fix lies on Tattersall, the middle stop of the tram leg, so the state goes from Walk
        // straight to ExitVehicle, with no EnterVehicle or InVehicle between.
        host.location(49.4834, 8.4713, 9f)
        assertEquals(listOf("Walk", "ExitVehicle"), states())
        // This is the Wasserturm coordinate, the last stop of the journey.
        host.location(49.4842, 8.4755, 9f)
        assertEquals(1, events("STOP_NAVIGATION").size)
    }

    @Test
    fun leavingRouteAsksForNewJourneyOnceUntilBackOnIt() {
        start()
        // A fix well west of both the origin at 8.465 and Hbf at 8.46966 leaves the route.
        host.location(49.4790, 8.4550)
        assertEquals("OffRoute", await("NEW_REQUEST")["reason"]!!.jsonPrimitive.content)
        // A second off-route fix close to the first raises no second NEW_REQUEST within half a
        // second.
        host.location(49.4791, 8.4550)
        host.wait(0.5)
        assertEquals(1, events("NEW_REQUEST").size)
    }

    @Test
    fun resumeBetweenStopsPlacesUserOnTheRideWithoutNewRequest() {
        start(method = "resumeTracking")
        // Latitude 49.4815 lies between Hbf at 49.47965 and Tattersall at 49.4834, so resuming
        // puts the user InVehicle on the ride toward Tattersall, whose id the event carries.
        host.location(49.4815, 8.4705, 9f)
        assertEquals(listOf("InVehicle"), states())
        assertEquals("de:08222:2433", events("STATE_CHANGE")[0]["globalId"]!!.jsonPrimitive.content)
        host.wait(0.5)
        assertTrue(events("NEW_REQUEST").isEmpty())
    }

    @Test
    fun stopServiceEndsTheLocationRequest() {
        start()
        call("stopService")
        val manager = host.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Robolectric's shadow of the LocationManager shows that no location listener is left
        // after stopService.
        assertTrue(shadowOf(manager).locationUpdateListeners.isEmpty())
    }

    @Test
    fun vehicleSpeedPastBoardingStopBoardsWithoutAsking() {
        start()
        host.location(49.4796, 8.4696)
        // The first fix at Hbf gives EnterVehicle; this second fix past Hbf toward Tattersall,
        // with third argument 8f, boards at once, while with 1.5f in NavigationPluginTest it asks
        // through POSITION_UNCLEARED.
        host.location(49.4812, 8.4703, 8f)
        assertEquals("InVehicle", states().last())
        assertTrue(events("POSITION_UNCLEARED").isEmpty())
    }

    @Test
    fun answersRecalculateAndStop() {
        start()
        host.location(49.4796, 8.4696)
        // The answer is passed as a plain string, not a map.
        call("navigationActionCallback", "Recalculate")
        assertEquals("Recalculation", await("NEW_REQUEST")["reason"]!!.jsonPrimitive.content)
        call("navigationActionCallback", "Stop")
        assertEquals(1, events("STOP_NAVIGATION").size)
    }

    @Test
    fun stopRadarReportsFailureWhenServerUnreachable() {
        host.grant()
        init()
        // Bypasses start(), which would init and start against the working test server, and points
        // the efa URL at a server expected to be unreachable.
        call("startNavigation", mapOf("parameters" to JOURNEY, "efa" to "http://127.0.0.1:9/efa/", "isDebugMode" to false))
        host.location(49.4796, 8.4696)
        call("triggerStopRadar", 300)
        // The event is compared as text, so its field order matters.
        assertEquals("{\"type\":\"VEHICLE_INFO_RESPONSE\",\"successful\":false,\"code\":-1}", await("VEHICLE_INFO_RESPONSE").toString())
    }

    @Test
    fun sendBundleWritesBundleWithJourneyToLog() {
        start()
        host.location(49.4796, 8.4696)
        val log = File((call("getLogfilePaths") as List<*>).single() as String)
        call("stopNavigation")
        // single() requires exactly one Bundle line, written when navigation stops.
        val bundle = log.readLines().single { "Bundle:" in it }
        assertTrue("Hbf (de:08222:2417)" in bundle && "Walk: Start -> Hbf" in bundle && "LocationUpdate" in bundle)
    }
}
