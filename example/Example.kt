// The example: runs a script (system property "script") against MainActivity under Robolectric, with the stand-in servers.
// Lines: `<plugin> <method> [JSON]` (plugins: navigation, cibo, ticketing, personalization; ${SERVER}
// becomes the servers' base URL, ${DAY} the days since 1970 in UTC) or a host command: grant, location LAT LON [SPEED ACCURACY mock],
// wait SECONDS, tap, press N (action N from 0 of the latest notification with actions), background,
// foreground, restart, destroy. Lines starting with # are comments.
package example

import android.app.Notification
import com.ixvatro.SWNCompanion.MainActivity
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.StandInServers

private val methodChannels = mapOf(
    "navigation" to "belteria.navigation/methodChannel",
    "cibo" to "belteria.cibo/ciboMethods",
    "ticketing" to "belteria.ticketing/ticketingMethods",
    "personalization" to "belteria.personalization/methodChannel"
)

private val eventChannels = mapOf(
    "navigation" to "belteria.navigation/eventChannel",
    "cibo" to "belteria.cibo/ciboStatusStream",
    "ticketing" to "belteria.ticketing/ticketingEvents",
    "personalization" to "belteria.personalization/eventChannel"
)

/** JSON as Flutter's standard codec hands it to Java. */
private fun JsonElement.toJava(): Any? = when (this) {
    is JsonNull -> null
    // {"$bytes": BASE64} stands for a Uint8List, which the codec hands over as a byte[]
    is JsonObject -> this["\$bytes"]?.let { java.util.Base64.getDecoder().decode((it as JsonPrimitive).content) }
        ?: HashMap(mapValues { it.value.toJava() })
    is JsonArray -> ArrayList(map { it.toJava() })
    is JsonPrimitive -> when {
        isString -> content
        booleanOrNull != null -> booleanOrNull
        longOrNull != null -> longOrNull!!.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
        else -> content.toDouble()
    }
}

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val server = StandInServers.start()
        val host = Host(MainActivity::class.java)
        host.onNotification = { println("  notification: ${describe(it)}") }
        eventChannels.forEach { (plugin, channel) -> host.listen(channel) { println("  event $plugin: $it") } }
        host.launch()
        for (raw in File(System.getProperty("script")).readLines()) {
            val line = raw.trim().replace("\${SERVER}", server)
                .replace("\${DAY}", LocalDate.now(ZoneOffset.UTC).toEpochDay().toString())
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 3)
            runCatching { step(host, line, words) }.onFailure { println("  failed: $it") }
        }
    }

    private fun step(host: Host, line: String, words: List<String>) {
        when (words[0]) {
            in methodChannels -> {
                val arguments = words.getOrNull(2)?.let { Json.parseToJsonElement(it).toJava() }
                val reply = host.call(methodChannels.getValue(words[0]), words[1], arguments)
                println("  reply: ${if (reply is String) "\"$reply\"" else reply}")
            }
            "grant" -> host.grant()
            "location" -> line.split(Regex("\\s+")).drop(1).let {
                host.location(
                    it[0].toDouble(), it[1].toDouble(), it.getOrNull(2)?.toFloat() ?: 0f,
                    it.getOrNull(3)?.toFloat() ?: 10f, it.getOrNull(4) == "mock"
                )
            }
            "wait" -> host.wait(words[1].toDouble())
            "tap" -> host.tap()
            "press" -> host.press(words[1].toInt())
            "background" -> host.background()
            "foreground" -> host.foreground()
            "restart" -> host.restart()
            "destroy" -> host.destroy()
            else -> println("  unknown command")
        }
    }

    private fun describe(notification: Notification): String {
        val extras = notification.extras
        val actions = notification.actions?.takeIf { it.isNotEmpty() }?.joinToString(", ", " [", "]") { it.title }
        return "${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}${actions.orEmpty()}"
    }
}

/** The script is named by the system property "script" (mvn exec:java -Dscript=...). */
fun main() {
    val result = JUnitCore.runClasses(Example::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
