// Stand-in for the EFA journey planner server (rapidJSON answers): stops near a coordinate, the
// lines leaving a stop, a journey from a coordinate to a stop, computed on efa-network.json.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import kotlin.math.ceil
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.efa.model.DepartureMonitorResponse
import net.belteria.efa.model.Journey
import net.belteria.efa.model.JourneyResponse
import net.belteria.efa.model.Leg
import net.belteria.efa.model.Location
import net.belteria.efa.model.LocationResponse
import net.belteria.efa.model.Product
import net.belteria.efa.model.StopEvent
import net.belteria.efa.model.Transportation

object EfaServer {
    @Serializable
    data class Stop(val id: String, val name: String, val lat: Double, val lon: Double)

    /** Leaves its first stop every [every] minutes from minute [offset]; reaches stop k [minutes] k later. */
    @Serializable
    data class Line(
        val id: String, val name: String, val product: String, val productClass: Int,
        val every: Int, val offset: Int, val stops: List<String>, val minutes: List<Int>
    )

    @Serializable
    data class Network(val stops: List<Stop>, val lines: List<Line>)

    /** Walking speed in m/s. */
    private const val WALK = 1.2
    private val json = Json { explicitNulls = false }
    private val network = Json.decodeFromString<Network>(File("stubs/host/standin/efa-network.json").readText())

    fun register(http: HttpServer) {
        http.createContext("/efa/") { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val now = DateTime(System.currentTimeMillis() / 60_000 * 60_000)
            val answer = runCatching {
                when (exchange.requestURI.path.removePrefix("/efa/")) {
                    "XML_COORD_REQUEST" -> json.encodeToString(nearby(coord(params["coord"]!!), params["radius_1"]?.toDouble() ?: 1000.0))
                    "XML_DM_REQUEST" -> json.encodeToString(departures(stop(params["name_dm"]!!)))
                    "XML_TRIP_REQUEST2" -> json.encodeToString(trip(coord(params["name_origin"]!!), stop(params["name_destination"]!!), now))
                    else -> null
                }
            }
            val (status, body) = answer.fold({ if (it == null) 404 to "{}" else 200 to it }, { 400 to "{}" })
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    /** EFA coordinates are "lon:lat:WGS84[dd.ddddd]". */
    private fun coord(text: String) = text.split(":").let { Coordinate(it[1].toDouble(), it[0].toDouble()) }

    private fun stop(id: String) = network.stops.first { it.id == id }

    private fun Stop.point() = Coordinate(lat, lon)

    private fun Stop.location(arrival: DateTime? = null, departure: DateTime? = null) =
        Location(id, name, "stop", coord = listOf(lat, lon), arrivalTimePlanned = arrival, departureTimePlanned = departure)

    private fun Line.transportation() = Transportation(id, name, Product(product, productClass))

    private fun nearby(here: Coordinate, radius: Double) = LocationResponse(
        network.stops.filter { here.distance(it.point()) <= radius }.sortedBy { here.distance(it.point()) }.map { it.location() }
    )

    /** The first departure of [line] from its stop [index] at or after [time]. */
    private fun departure(line: Line, index: Int, time: DateTime): DateTime {
        val round = ceil((time.millis / 60_000.0 - line.minutes[index] - line.offset) / line.every).toLong()
        return DateTime((round * line.every + line.offset + line.minutes[index]) * 60_000)
    }

    /**
     * The stop events here carry only the line, one entry for each line that leaves the stop
     * before its last stop; the EFA departure monitor gives one event per departure, each with its
     * planned and real times and its stop.
     */
    private fun departures(stop: Stop) = DepartureMonitorResponse(
        network.lines.filter { line -> line.stops.indexOf(stop.id) in 0 until line.stops.lastIndex }.map { StopEvent(it.transportation()) }
    )

    /** The earliest arrival: walking all the way, or walking to a stop and riding one line. */
    private fun trip(from: Coordinate, to: Stop, now: DateTime): JourneyResponse {
        // Unlike EFA, which returns several journeys and may chain transfers, this gives one
        // journey with at most one ride, and it always starts at the current minute, as no date or
        // time parameter is read.
        val origin = Location(name = "Position", type = "coord", coord = listOf(from.lat, from.lon), departureTimePlanned = now)
        fun walk(stop: Stop): Pair<DateTime, Leg> {
            val arrival = now + (from.distance(stop.point()) / WALK).toInt()
            val footpath = Transportation(product = Product("footpath", 100))
            return arrival to Leg((arrival - now).toInt(), origin, stop.location(arrival), footpath)
        }
        var best = walk(to).let { it.first to listOf(it.second) }
        for (line in network.lines) {
            val j = line.stops.indexOf(to.id)
            for (i in 0 until maxOf(j, 0)) {
                val (atStop, footpath) = walk(stop(line.stops[i]))
                val leaves = departure(line, i, atStop)
                val sequence = (i..j).map { k ->
                    val at = leaves + (line.minutes[k] - line.minutes[i]) * 60
                    stop(line.stops[k]).location(at, at)
                }
                val arrives = sequence.last().arrivalTimePlanned!!
                if (arrives >= best.first) continue
                val ride = Leg((arrives - leaves).toInt(), sequence.first(), sequence.last(), line.transportation(), sequence)
                best = arrives to listOf(footpath, ride)
            }
        }
        return JourneyResponse(listOf(Journey(best.second)))
    }
}
