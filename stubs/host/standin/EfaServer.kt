// Stand-in for the EFA journey planner server (rapidJSON answers): stops near a coordinate, the
// next departures at a stop, a journey from a coordinate to a stop, computed on efa-network.json.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.belteria.common.geo.Coordinate

object EfaServer {
    @Serializable
    data class Stop(val id: String, val name: String, val lat: Double, val lon: Double)

    /** Departs its first stop every [every] minutes from [offset]; [minutes] after that at each stop. */
    @Serializable
    data class Line(
        val id: String, val name: String, val product: String, val productClass: Int,
        val every: Int, val offset: Int, val stops: List<String>, val minutes: List<Int>
    )

    @Serializable
    data class Network(val stops: List<Stop>, val lines: List<Line>)

    /** Walking speed in m/s. */
    private const val WALK = 1.2

    val network = Json.decodeFromString<Network>(File("stubs/host/standin/efa-network.json").readText())

    fun register(http: HttpServer) {
        http.createContext("/efa/") { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val answer = runCatching {
                when (exchange.requestURI.path.removePrefix("/efa/")) {
                    "XML_COORD_REQUEST" -> nearby(coord(params["coord"]!!), params["radius_1"]?.toDouble() ?: 1000.0)
                    "XML_DM_REQUEST" -> departures(stop(params["name_dm"]!!), Instant.now())
                    "XML_TRIP_REQUEST2" -> trip(coord(params["name_origin"]!!), stop(params["name_destination"]!!), Instant.now())
                    else -> null
                }
            }
            val (status, body) = answer.fold({ if (it == null) 404 to "{}" else 200 to it.toString() }, { 400 to "{}" })
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    /** EFA coordinates are "lon:lat:WGS84[dd.ddddd]". */
    private fun coord(text: String) = text.split(":").let { Coordinate(it[1].toDouble(), it[0].toDouble()) }

    private fun stop(id: String) = network.stops.first { it.id == id }

    private fun Stop.coordinate() = Coordinate(lat, lon)

    private fun location(stop: Stop, fields: Map<String, Instant> = emptyMap()) = buildJsonObject {
        put("id", stop.id); put("name", stop.name); put("type", "stop")
        put("coord", buildJsonArray { add(JsonPrimitive(stop.lat)); add(JsonPrimitive(stop.lon)) })
        fields.forEach { (name, time) -> put(name, time.toString()) }
    }

    private fun transportation(line: Line) = buildJsonObject {
        put("id", line.id); put("name", line.name)
        put("product", buildJsonObject { put("name", line.product); put("class", line.productClass) })
        put("destination", buildJsonObject { put("name", stop(line.stops.last()).name) })
    }

    private fun nearby(here: Coordinate, radius: Double) = buildJsonObject {
        put("locations", JsonArray(network.stops.map { it to here.distance(it.coordinate()) }
            .filter { it.second <= radius }.sortedBy { it.second }
            .map { (stop, distance) ->
                JsonObject(location(stop) + ("properties" to buildJsonObject { put("distance", distance.toInt()) }))
            }))
    }

    /** The next departure at [stop] at or after [time] of [line] from its stop number [index]. */
    private fun departure(line: Line, index: Int, time: Instant): Instant {
        val minute = ceil((time.epochSecond / 60.0 - line.minutes[index] - line.offset) / line.every).toLong()
        return Instant.ofEpochSecond((minute * line.every + line.offset + line.minutes[index]) * 60)
    }

    private fun departures(stop: Stop, now: Instant) = buildJsonObject {
        put("locations", JsonArray(listOf(location(stop))))
        put("stopEvents", JsonArray(network.lines.mapNotNull { line ->
            val index = line.stops.indexOf(stop.id).takeIf { it in 0 until line.stops.lastIndex } ?: return@mapNotNull null
            buildJsonObject {
                put("location", location(stop))
                put("departureTimePlanned", departure(line, index, now).toString())
                put("transportation", transportation(line))
            }
        }))
    }

    /** The earliest arrival: walking all the way, or walking to a stop and riding one line. */
    private fun trip(from: Coordinate, to: Stop, now: Instant): JsonObject {
        val start = now.truncatedTo(ChronoUnit.MINUTES)
        fun walkTime(a: Coordinate, b: Coordinate) = (a.distance(b) / WALK).toLong()
        val origin = buildJsonObject {
            put("name", "Position"); put("type", "coord"); put("departureTimePlanned", start.toString())
            put("coord", buildJsonArray { add(JsonPrimitive(from.lat)); add(JsonPrimitive(from.lon)) })
        }
        fun walk(toStop: Stop, arrival: Instant) = buildJsonObject {
            put("duration", arrival.epochSecond - start.epochSecond)
            put("origin", origin)
            put("destination", location(toStop, mapOf("arrivalTimePlanned" to arrival)))
            put("transportation", buildJsonObject {
                put("product", buildJsonObject { put("name", "footpath"); put("class", 100) })
            })
            put("coords", buildJsonArray {
                add(buildJsonArray { add(JsonPrimitive(from.lat)); add(JsonPrimitive(from.lon)) })
                add(buildJsonArray { add(JsonPrimitive(toStop.lat)); add(JsonPrimitive(toStop.lon)) })
            })
        }
        var best = start.plusSeconds(walkTime(from, to.coordinate())) to listOf(walk(to, start.plusSeconds(walkTime(from, to.coordinate()))))
        for (line in network.lines) {
            val j = line.stops.indexOf(to.id)
            for (i in 0 until maxOf(j, 0)) {
                val board = stop(line.stops[i])
                val atStop = start.plusSeconds(walkTime(from, board.coordinate()))
                val leaves = departure(line, i, atStop)
                val arrives = leaves.plusSeconds((line.minutes[j] - line.minutes[i]) * 60L)
                if (arrives >= best.first) continue
                val sequence = (i..j).map { k ->
                    val at = leaves.plusSeconds((line.minutes[k] - line.minutes[i]) * 60L)
                    location(stop(line.stops[k]), mapOf("arrivalTimePlanned" to at, "departureTimePlanned" to at))
                }
                val ride = buildJsonObject {
                    put("duration", arrives.epochSecond - leaves.epochSecond)
                    put("origin", sequence.first()); put("destination", sequence.last())
                    put("transportation", transportation(line))
                    put("stopSequence", JsonArray(sequence))
                    put("coords", JsonArray(sequence.map { it["coord"]!! }))
                }
                best = arrives to listOf(walk(board, atStop), ride)
            }
        }
        return buildJsonObject { put("journeys", buildJsonArray { add(buildJsonObject { put("legs", JsonArray(best.second)) }) }) }
    }
}
