// Stand-in for the CiCo check-in/check-out server (under /cico/): trips, prices, tickets and the
// stops, lines and vehicles of stubs/host/standin/cico-network.json. JSON names are PascalCase.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.geo.Coordinate

object CiCoServer {
    private class Failure(val status: Int, val code: Int, message: String) : Exception(message)

    private class Trip(val id: Long, val token: String, val checkIn: JsonObject, val from: JsonObject, val start: Instant, val validTo: Instant) {
        var end: Instant? = null
        var to: JsonObject? = null
        var type: String? = null
        var price = 0.0
        var cancelled = false
        val day get() = start.atOffset(ZoneOffset.UTC).toLocalDate().toEpochDay()
    }

    private val data = Json.parseToJsonElement(File("stubs/host/standin/cico-network.json").readText()).jsonObject
    private val stops = data["Stops"]!!.jsonArray.map { it.jsonObject }
    private val radius = num(data, "RadiusMeters")
    private val fare = data["Fare"]!!.jsonObject
    private val trips = mutableListOf<Trip>()

    fun register(http: HttpServer) {
        http.createContext("/cico/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    private fun num(o: JsonObject, key: String) = o[key]!!.jsonPrimitive.double
    private fun str(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.content
    private fun fail(status: Int, code: Int, message: String): Nothing = throw Failure(status, code, message)
    private fun json(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to element(v) })
    private fun element(v: Any?): JsonElement = when (v) {
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map(::element))
        else -> JsonPrimitive(v?.toString())
    }

    private fun distance(o: JsonObject, lat: Double, lon: Double) = Coordinate(num(o, "Lat"), num(o, "Lon")).distance(Coordinate(lat, lon))

    /** Distance from the point to the segment a-b, on a local flat projection. */
    private fun distanceToSegment(lat: Double, lon: Double, a: JsonObject, b: JsonObject): Double {
        val k = cos(Math.toRadians(lat))
        val (ax, ay) = (num(a, "Lon") - lon) * k to num(a, "Lat") - lat
        val (bx, by) = (num(b, "Lon") - lon) * k to num(b, "Lat") - lat
        val len = (bx - ax).pow(2) + (by - ay).pow(2)
        val t = if (len == 0.0) 0.0 else (-(ax * (bx - ax) + ay * (by - ay)) / len).coerceIn(0.0, 1.0)
        return sqrt((ax + t * (bx - ax)).pow(2) + (ay + t * (by - ay)).pow(2)) * 111_195.0
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/cico")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val (status, body) = try {
            200 to route(exchange, path, query)
        } catch (f: Failure) {
            f.status to json("Error" to json("Code" to f.code, "Message" to f.message))
        } catch (e: Exception) {
            400 to json("Error" to json("Code" to 15, "Message" to "Bad request: $e"))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)))
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange, path: String, query: Map<String, String>): JsonObject {
        if (path == "/ServiceHost/Info") return json(
            "Environment" to "standin", "Server" to "CiCo", "Version" to "1.0",
            "Modules" to listOf(json("Name" to "CiCo", "Protected" to true, "Running" to true, "Version" to "1.0")),
            "TimeZone" to json("DaylightName" to "UTC", "DaylightSavingTime" to false, "Name" to "UTC", "UtcOffset" to 0)
        )
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) fail(401, -1000, "User not authenticated")
        val mine = trips.filter { it.token == token && !it.cancelled }
        val now = Instant.now()
        val active = mine.firstOrNull { it.end == null }
        val done = mine.filter { it.end != null }
        val body = if (exchange.requestMethod == "POST") Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject else JsonObject(emptyMap())
        return when (path) {
            "/CiCo/CheckIn" -> {
                if (active != null) fail(409, -1003, "Active check-in")
                if (body["NumAdults"]!!.jsonPrimitive.int < 1) fail(400, -1002, "No adult")
                val stop = stops.firstOrNull { str(it, "Id") == str(body, "StopId") } ?: fail(404, -1009, "Unknown stop")
                val trip = Trip(trips.size + 1L, token, body, stop, now, now.plusSeconds(num(data, "MaxTravelMinutes").toLong() * 60))
                trips += trip
                val holder = data["Holder"]!!.jsonObject
                json(
                    "TripId" to "T${trip.id}", "ValidFrom" to trip.start, "ValidTo" to trip.validTo,
                    "QrCode" to Base64.getEncoder().encodeToString("T${trip.id}|${str(stop, "Id")}|${trip.start}".toByteArray()),
                    "Holder" to holder["Name"], "Dob" to holder["Dob"], "Gender" to holder["Gender"],
                    "TariffScopeArea" to stop["Nets"]!!.jsonArray.joinToString { str(it.jsonObject, "name")!!.uppercase() },
                    "TariffScope" to listOf("NumAdults", "NumChildren", "NumBikes", "NumAnimals", "FirstClass")
                        .map { "${it.removePrefix("Num")}: ${str(body, it)}" }
                )
            }
            "/CiCo/CheckOut", "/CiCo/Cancel" -> {
                val trip = active?.takeIf { "T${it.id}" == str(body, "TripId") } ?: fail(404, -1017, "No active check-in")
                if (path == "/CiCo/Cancel") trip.cancelled = true
                else checkOut(trip, now, stops.firstOrNull { str(it, "Id") == str(body, "StopId") } ?: trip.from, str(body, "CheckOutType")!!)
                json("TripId" to "T${trip.id}", "Price" to trip.price)
            }
            "/CiCo/Nearby" -> {
                val lat = query["Lat"]!!.toDouble()
                val lon = query["Lon"]!!.toDouble()
                val lines = data["Lines"]!!.jsonArray.map { line -> line.jsonObject["Stops"]!!.jsonArray.map { id -> stops.first { str(it, "Id") == id.jsonPrimitive.content } } }
                json(
                    "Stops" to stops.filter { distance(it, lat, lon) <= radius }.sortedBy { distance(it, lat, lon) }.map {
                        json("Name" to it["Name"], "GlobalId" to it["Id"], "Lat" to it["Lat"], "Lon" to it["Lon"], "CommonOptions" to listOf(
                            json("Key" to "stop_omc", "Value" to str(it, "Omc")), json("Key" to "stop_nets", "Value" to it["Nets"].toString())
                        ))
                    },
                    "Vehicles" to data["Vehicles"]!!.jsonArray.map { it.jsonObject }.filter { distance(it, lat, lon) <= radius }
                        .map { json("Id" to it["Id"], "Name" to it["Name"]) },
                    "OnRoute" to lines.any { line -> line.zipWithNext().any { (a, b) -> distanceToSegment(lat, lon, a, b) <= radius } }
                )
            }
            "/CiCo/OrderWindows" -> json("OrderWindows" to done.groupBy { it.day }.map { (day, list) -> orderWindow(day, list) }
                .ifEmpty { fail(404, -1024, "No order window") })
            "/CiCo/MyTickets" -> {
                val window = query["OrderWindowId"]?.toLong()
                val from = query["From"]?.let { instant(it, false) } ?: Instant.MIN
                val to = query["To"]?.let { instant(it, true) } ?: Instant.MAX
                val max = query["MaxNumber"]?.toInt()?.takeIf { it > 0 } ?: Int.MAX_VALUE
                val list = done.filter { if (window != null) it.day == window else it.start >= from && it.start <= to }
                    .drop(query["Index"]?.toInt() ?: 0).take(max)
                json("MyTickets" to list.map(::myTicket).ifEmpty { fail(404, -1022, "No tickets") })
            }
            "/CiCo/Ticket" -> json("MyTicket" to myTicket(done.firstOrNull { it.id == query["TicketId"]?.toLong() } ?: fail(404, -1012, "No ticket")))
            "/CiCo/TicketOrder" -> {
                val list = done.filter { it.day == query["TicketOrderId"]?.toLong() }.ifEmpty { fail(404, -1013, "No ticket order") }
                val window = orderWindow(list[0].day, list)
                json("Details" to json(
                    "TicketOrderId" to list[0].day, "From" to window["From"], "To" to window["To"], "Tickets" to list.map(::myTicket),
                    "SumOfPrices" to round(list.sumOf { it.price }), "BestPrice" to window["Price"]
                ))
            }
            "/CiCo/BestPrice" -> {
                val from = instant(query["From"]!!, false)
                val to = instant(query["To"]!!, true)
                json("Results" to done.filter { it.start >= from && it.start <= to }.groupBy { it.day }.map { (day, list) ->
                    json("Date" to LocalDate.ofEpochDay(day), "NumberOfTrips" to list.size,
                        "SumOfPrices" to round(list.sumOf { it.price }), "BestPrice" to bestPrice(list))
                })
            }
            else -> fail(404, 15, "Unknown path $path")
        }
    }

    private fun checkOut(trip: Trip, end: Instant, stop: JsonObject, type: String) {
        val persons = num(trip.checkIn, "NumAdults") + num(trip.checkIn, "NumChildren") * num(fare, "ChildFactor")
        val km = distance(trip.from, num(stop, "Lat"), num(stop, "Lon")) / 1000
        val price = (num(fare, "Base") + km * num(fare, "PerKm")) * persons + num(trip.checkIn, "NumBikes") * num(fare, "Bike")
        trip.price = round(if (trip.checkIn["FirstClass"]!!.jsonPrimitive.boolean) price * num(fare, "FirstClassFactor") else price)
        trip.end = end
        trip.to = stop
        trip.type = type
    }

    private fun round(value: Double) = (value * 100).roundToLong() / 100.0
    private fun bestPrice(list: List<Trip>) = round(minOf(list.sumOf { it.price }, num(fare, "DayCap")))

    private fun instant(text: String, end: Boolean): Instant = runCatching { ZonedDateTime.parse(text).toInstant() }.getOrElse {
        LocalDate.parse(text.take(10)).plusDays(if (end) 1 else 0).atStartOfDay(ZoneOffset.UTC).toInstant()
    }

    private fun orderWindow(day: Long, list: List<Trip>) = LocalDate.ofEpochDay(day).atStartOfDay(ZoneOffset.UTC).let {
        json("Id" to day, "From" to it.toInstant(), "To" to it.plusDays(1).toInstant(), "NumberOfTickets" to list.size, "Price" to bestPrice(list))
    }

    private fun myTicket(trip: Trip) = json(
        "Id" to trip.id, "OrderWindowId" to trip.day, "TicketOrderId" to trip.day, "TripId" to "T${trip.id}",
        "From" to trip.from["Name"], "To" to trip.to?.get("Name"), "CheckIn" to trip.start, "CheckOut" to trip.end,
        "CheckOutType" to trip.type, "Price" to trip.price,
        "QrCode" to Base64.getEncoder().encodeToString("T${trip.id}|${trip.price}".toByteArray())
    )
}
