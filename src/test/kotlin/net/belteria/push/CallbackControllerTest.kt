/*
 * Tests CallbackController, built by ControllerFactory with EFA and push URLs under the server
 * from StandInServers.start(), inside Robolectric. Each callback-style call is wrapped in
 * awaitMain, whose result is the value handed to its callback, so the assertions read the
 * BelteriaError or the returned list directly. Most tests call register() first, because the last
 * test shows that profile and subscription calls answer 404 for a token that was never registered.
 * Listed subscriptions carry ids assigned by the server, and the unsubscribe calls take those ids.
 */
package net.belteria.push

import net.belteria.common.error.BelteriaError
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServers
import standin.awaitMain

@RunWith(RobolectricTestRunner::class)
class CallbackControllerTest {

    private val server = StandInServers.start()
    private val push = CallbackController(
        ControllerFactory.create(RuntimeEnvironment.getApplication(), "$server/efa/", "$server/push/", "fcm")
    )
    /**
     * JUnit makes a new instance for each test, so each test gets its own token and does not pick
     * up a profile registered by another test.
     */
    private val token = "token-${System.nanoTime()}"
    /**
     * The fourth argument is the line; subscribeConnection gets a copy with the line set to null.
     */
    private val trip = NotificationConnectionOrTrip("de:1", "de:2", "2025-06-02T07:45:00+02:00", "5")

    /**
     * Gives f the callback that awaitMain supplies and returns the BelteriaError it receives.
     */
    private fun call(f: ((BelteriaError) -> Unit) -> Unit) = awaitMain(call = f)

    /**
     * Requires exactly BelteriaError.success, not just any successful result.
     */
    private fun register() = assertEquals(BelteriaError.success, call { push.register(token, it) })

    @Test
    fun registerSetsProfileActiveAndToken() {
        register()
        val id = push.profile.id
        assertTrue(push.profile.isActive)
        assertTrue(call { push.setPushActive(false, it) }.isSuccess)
        assertTrue(call { push.updateToken("$token-new", it) }.isSuccess)
        assertEquals(id, push.profile.id)
        assertEquals("$token-new", push.profile.token)
        assertFalse(push.profile.isActive)
        // Registering again with the token that is already set still succeeds and keeps the
        // profile id, so no second profile is created.
        assertTrue(call { push.register("$token-new", it) }.isSuccess)
        assertEquals(id, push.profile.id)
    }

    @Test
    fun linesAreSubscribedListedAndUnsubscribed() {
        register()
        call { push.subscribeLine(NotificationLine("S1", "S-Bahn 1"), it) }
        call { push.subscribeLines(listOf(NotificationLine("5", "Tram 5"), NotificationLine("33", "Bus 33")), it) }
        // Pairs the error with the list; the !! on second fails the test if the list is null.
        val lines = awaitMain { cb -> push.getSubscribedLines { e, l -> cb(e to l) } }.second!!
        // The listing follows subscribe order, with the single subscription first and then the
        // batch.
        assertEquals(listOf("S1", "5", "33"), lines.map { it.lineId })
        // Removes S1 and 5 by id, so drop(2) leaves only Bus 33.
        assertTrue(call { push.unsubscribeLines(lines.take(2).map { it.id!! }, it) }.isSuccess)
        assertEquals(lines.drop(2), awaitMain { cb -> push.getSubscribedLines { _, l -> cb(l) } })
    }

    @Test
    fun stopsAreSubscribedListedAndUnsubscribed() {
        register()
        call { push.subscribeStop(NotificationStop("de:1", "Bismarckplatz"), it) }
        call { push.subscribeStops(listOf(NotificationStop("de:2", "Hauptbahnhof")), it) }
        val stops = awaitMain { cb -> push.getSubscribedStops { _, l -> cb(l!!) } }
        assertEquals(listOf("de:1", "de:2"), stops.map { it.stopId })
        assertTrue(call { push.unsubscribeStops(listOf(stops[0].id!!), it) }.isSuccess)
        assertEquals(stops.drop(1), awaitMain { cb -> push.getSubscribedStops { _, l -> cb(l) } })
    }

    @Test
    fun tripsAndConnectionsAreKeptApart() {
        register()
        call { push.subscribeTrip(trip, it) }
        // A connection is the same trip without a line.
        call { push.subscribeConnection(trip.copy(line = null), it) }
        val trips = awaitMain { cb -> push.getSubscribedTrips { _, l -> cb(l!!) } }
        val connections = awaitMain { cb -> push.getSubscribedConnections { _, l -> cb(l!!) } }
        // The trip comes back equal to what was sent except for the id assigned by the server.
        assertEquals(listOf(trip.copy(id = trips[0].id)), trips)
        // Exactly one connection is listed and its line is null, so the trip did not leak into the
        // connections.
        assertEquals(listOf(null), connections.map { it.line })
        assertTrue(call { push.unsubscribeTrips(listOf(trips[0].id!!), it) }.isSuccess)
        assertTrue(call { push.unsubscribeConnections(listOf(connections[0].id!!), it) }.isSuccess)
        assertEquals(emptyList<Any>(), awaitMain { cb -> push.getSubscribedTrips { _, l -> cb(l) } })
    }

    @Test
    fun deleteProfileSubscriptionRemovesAllAndSaysWhetherThereWereAny() {
        register()
        call { push.subscribeStop(NotificationStop("de:1", "Bismarckplatz"), it) }
        call { push.subscribeTrip(trip, it) }
        // Answers true because a stop and a trip were subscribed.
        val deleted = awaitMain { cb -> push.deleteProfileSubscription { e, b -> cb(e to b) } }
        assertEquals(BelteriaError.success to true, deleted)
        assertEquals(emptyList<Any>(), awaitMain { cb -> push.getSubscribedStops { _, l -> cb(l) } })
        // A second delete finds nothing left and answers false.
        assertEquals(false, awaitMain { cb -> push.deleteProfileSubscription { _, b -> cb(b) } })
    }

    @Test
    fun unregisteredDeviceAndUnknownIdsAreRefused() {
        // No register() has run yet, so the server knows no profile for this token.
        assertEquals(404, call { push.subscribeLine(NotificationLine("S1", "S-Bahn 1"), it) }.code)
        val (e, lines) = awaitMain { cb -> push.getSubscribedLines { e, l -> cb(e to l) } }
        assertEquals(404, e.code)
        assertNull(lines)
        assertEquals(404, call { push.setPushActive(true, it) }.code)
        register()
        call { push.subscribeLine(NotificationLine("S1", "S-Bahn 1"), it) }
        val id = awaitMain { cb -> push.getSubscribedLines { _, l -> cb(l!![0].id!!) } }
        // One unknown id (id + 1000) makes the whole batch fail with 404, and the check on the
        // last line shows the known id was not removed either.
        assertEquals(404, call { push.unsubscribeLines(listOf(id, id + 1000), it) }.code)
        // A line id is not accepted as a stop id.
        assertEquals(404, call { push.unsubscribeStops(listOf(id), it) }.code)
        assertEquals(listOf(id), awaitMain { cb -> push.getSubscribedLines { _, l -> cb(l!!.map { it.id }) } })
    }
}
