// Push example: registers a device at the push stand-in server and makes each CallbackController call.
package example

import kotlin.system.exitProcess
import net.belteria.push.CallbackController
import net.belteria.push.ControllerFactory
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServers
import standin.awaitMain

/**
 * Runs under Robolectric so the controller gets an Android application from RuntimeEnvironment.
 * main below runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class PushExample {

    @Test
    fun run() {
        val server = StandInServers.start()
        // CallbackController wraps the factory's controller, and its methods report through
        // callbacks. The last argument is the string "fcm".
        val push = CallbackController(
            ControllerFactory.create(RuntimeEnvironment.getApplication(), "$server/efa/", "$server/push/", "fcm")
        )
        println("baseurl ${push.baseurl}, subscription service ${push.subscriptionServiceBaseUrl}")
        println("channel ${push.channel}, log file ${push.logFilePath}")
        // Each step gives show a lambda that starts one push call with the callback cb. The value
        // awaitMain yields for it is printed after the name and returned, so later steps can read
        // ids from it.
        fun <T> show(name: String, call: ((T) -> Unit) -> Unit) =
            awaitMain(call = call).also { println("$name -> $it") }
        // This listing runs before any device is registered. Two-argument callbacks are packed
        // into a Pair, so one generic callback carries both the error and the result.
        show("getSubscribedLines before register") { cb -> push.getSubscribedLines { e, l -> cb(e to l) } }
        show("register") { cb -> push.register("token-1", cb) }
        println("profile ${push.profile}")
        show("setPushActive false") { cb -> push.setPushActive(false, cb) }
        // The token is replaced after registration, and the profile is printed again to show its
        // state afterwards.
        show("updateToken") { cb -> push.updateToken("token-2", cb) }
        println("profile ${push.profile}")
        show("subscribeLine") { cb -> push.subscribeLine(NotificationLine("S1", "S-Bahn 1"), cb) }
        show("subscribeLines") { cb ->
            push.subscribeLines(listOf(NotificationLine("5", "Tram 5"), NotificationLine("33", "Bus 33")), cb)
        }
        // second!! takes the list out of the (error, list) pair and throws if it is null. lines[0]
        // further needs at least one subscribed line.
        val lines = show("getSubscribedLines") { cb -> push.getSubscribedLines { e, l -> cb(e to l) } }.second!!
        show("unsubscribeLines [${lines[0].id}]") { cb -> push.unsubscribeLines(listOf(lines[0].id!!), cb) }
        // An id that was never handed out (999) shows how the server answers an unknown id.
        show("unsubscribeLines [999]") { cb -> push.unsubscribeLines(listOf(999), cb) }
        show("subscribeStop") { cb -> push.subscribeStop(NotificationStop("de:08221:1160", "Bismarckplatz"), cb) }
        show("subscribeStops") { cb ->
            push.subscribeStops(listOf(NotificationStop("de:08221:1102", "Hauptbahnhof")), cb)
        }
        val stops = show("getSubscribedStops") { cb -> push.getSubscribedStops { e, l -> cb(e to l) } }.second!!
        show("unsubscribeStops [${stops[0].id}]") { cb -> push.unsubscribeStops(listOf(stops[0].id!!), cb) }
        val trip = NotificationConnectionOrTrip("de:08221:1160", "de:08221:1102", "2025-06-02T07:45:00+02:00", "5")
        show("subscribeTrip") { cb -> push.subscribeTrip(trip, cb) }
        val trips = show("getSubscribedTrips") { cb -> push.getSubscribedTrips { e, l -> cb(e to l) } }.second!!
        show("unsubscribeTrips [${trips[0].id}]") { cb -> push.unsubscribeTrips(listOf(trips[0].id!!), cb) }
        show("subscribeConnection") { cb -> push.subscribeConnection(trip.copy(line = null), cb) }
        val connections = show("getSubscribedConnections") { cb ->
            push.getSubscribedConnections { e, l -> cb(e to l) }
        }.second!!
        val id = connections[0].id!!
        show("unsubscribeConnections [$id]") { cb -> push.unsubscribeConnections(listOf(id), cb) }
        // Deletion runs twice, so the second call shows the reply to a repeated delete. The last
        // listing shows the state after deletion.
        show("deleteProfileSubscription") { cb -> push.deleteProfileSubscription { e, b -> cb(e to b) } }
        show("deleteProfileSubscription") { cb -> push.deleteProfileSubscription { e, b -> cb(e to b) } }
        show("getSubscribedLines") { cb -> push.getSubscribedLines { e, l -> cb(e to l) } }
    }
}

fun main() {
    val result = JUnitCore.runClasses(PushExample::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
