/*
 * Shared setup for the navigation plugin tests: launches MainActivity through a Host, records
 * every message on the navigation event channel, and offers helpers to call the method channel,
 * start or resume a journey and filter the recorded events by type. JOURNEY is the route the tests
 * follow: a walk from an origin coordinate to Hbf, then a tram leg through Tattersall to
 * Wasserturm.
 */
package net.belteria.navigation_plugin

import com.ixvatro.SWNCompanion.MainActivity
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.StandInServers

/** Walk to Hauptbahnhof, then tram 1 via Tattersall to Wasserturm (stops of the EFA stand-in). */
const val JOURNEY = """{"legs":[{"origin":{"name":"Start","coord":[49.479,8.465]},
"destination":{"id":"de:08222:2417","name":"Hbf","type":"stop","coord":[49.47965,8.46966]},"transportation":{"product":{"class":100}}},
{"origin":{"id":"de:08222:2417"},"destination":{"id":"de:08222:2440","name":"Wasserturm","type":"stop"},
"transportation":{"name":"Tram 1","product":{"class":4}},"stopSequence":[{"id":"de:08222:2417","name":"Hbf","coord":[49.47965,8.46966]},
{"id":"de:08222:2433","name":"Tattersall","coord":[49.4834,8.4713]},{"id":"de:08222:2440","name":"Wasserturm","coord":[49.4842,8.4755]}]}]}"""

@RunWith(RobolectricTestRunner::class)
abstract class NavigationTestBase {
    /**
     * Started for each test instance before launch; init and start build the efa URL from it.
     */
    val server = StandInServers.start()
    val host = Host(MainActivity::class.java)
    /**
     * Raw messages in arrival order; events() parses them again on every call, so it always sees
     * everything received so far.
     */
    private val received = mutableListOf<Any?>()

    @Before
    fun launch() {
        host.listen("belteria.navigation/eventChannel") { received += it }
        host.launch()
    }

    fun call(method: String, arguments: Any? = null) = host.call("belteria.navigation/methodChannel", method, arguments)

    fun init(efa: String = "$server/efa/") = call("init", mapOf("efa" to efa, "isDebugMode" to true))

    /**
     * Grants permission and runs init before starting; without the grant, startNavigation gives
     * NoPermission, as actionErrorsForPermissionJourneyAndPosition shows.
     */
    fun start(journey: String = JOURNEY, method: String = "startNavigation") {
        host.grant()
        init()
        // startNavigation takes the journey as "parameters", while resumeTracking, or any other
        // method, takes it as "jsonTrip".
        val key = if (method == "startNavigation") "parameters" else "jsonTrip"
        call(method, mapOf(key to journey, "efa" to "$server/efa/", "isDebugMode" to true))
    }

    /**
     * Every message must be a JSON string with a type field, or the cast or the !! throws.
     */
    fun events(type: String): List<JsonObject> = received.map { Json.parseToJsonElement(it as String).jsonObject }
        .filter { it["type"]!!.jsonPrimitive.content == type }

    fun states() = events("STATE_CHANGE").map { it["state"]!!.jsonPrimitive.content }

    /** Waits up to five seconds for an event of [type] from background work. */
    fun await(type: String): JsonObject {
        // Waits 0.1 s per round while no event of the type exists, for at most 50 rounds; once one
        // arrives the remaining rounds pass without waiting. If none comes, last() throws
        // NoSuchElementException.
        repeat(50) { if (events(type).isEmpty()) host.wait(0.1) }
        return events(type).last()
    }

    /**
     * Text of every notification the Host recorded, in posting order.
     */
    fun shownTexts() = host.notifications.map { it.extras.getCharSequence("android.text").toString() }
}
