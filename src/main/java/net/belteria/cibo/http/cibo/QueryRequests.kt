/*
 * Defines the concrete CiCo calls. Each one fixes its path, with the query built in at
 * construction, and the serializer of its response; only CancelRequest sends a POST body. Every
 * response field has a default, so a missing key decodes as empty or null. Each response also
 * carries the error that run turns into a Failure.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.BestPriceResult
import net.belteria.cibo.CiBoTicketDetails
import net.belteria.cibo.MyTicket
import net.belteria.cibo.OrderWindow
import net.belteria.cibo.Stop
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.HTTPMethod
import net.belteria.tracking.Event
import java.net.URLEncoder

/**
 * Form-encodes free text for the query, so a space becomes +. Numeric values are interpolated into
 * paths without encoding.
 */
private fun String.encoded() = URLEncoder.encode(this, "UTF-8")

class CancelRequest : CiCoRequest<CancelRequest.Payload, CiCoRequest.Empty>(
    "/CiCo/Cancel", CiCoRequest.Empty.serializer(), HTTPMethod.POST, Payload.serializer()
) {
    // Sent as {"TripId": ...} because ciCoJson upper-cases the first letter of each property name.
    @Serializable
    data class Payload(val tripId: String)
}

/**
 * Stops (nearest first) and vehicles near the position, and whether it lies on a line's route.
 */
class NearbyRequest(position: Coordinate) : CiCoRequest<Nothing, NearbyRequest.Response>(
    "/CiCo/Nearby?Lat=${position.lat}&Lon=${position.lon}", Response.serializer()
) {
    /**
     * Stops keep the server's order, and Supervisor treats the first one as the current stop.
     */
    @Serializable
    data class Response(
        val stops: List<Stop> = emptyList(),
        val vehicles: List<Event.VehicleInfo> = emptyList(),
        val onRoute: Boolean = false,
        override val error: ResponseError? = null
    ) : CiCoRequest.Response
}

class OrderWindowsRequest : CiCoRequest<Nothing, OrderWindowsRequest.Response>(
    "/CiCo/OrderWindows", Response.serializer()
) {
    @Serializable
    data class Response(val orderWindows: List<OrderWindow> = emptyList(), override val error: ResponseError? = null) :
        CiCoRequest.Response
}

/**
 * The primary constructor puts query into the path exactly as given. Only the secondary
 * constructors build and encode it: for example, ("a b", "c", 0, 20) gives
 * From=a+b&To=c&Index=0&MaxNumber=20.
 */
class MyTicketsRequest(query: String) : CiCoRequest<Nothing, MyTicketsRequest.Response>(
    "/CiCo/MyTickets?$query", Response.serializer()
) {
    constructor(orderWindowId: Long) : this("OrderWindowId=$orderWindowId")
    constructor(from: String, to: String, index: Int, maxNumber: Int) :
            this("From=${from.encoded()}&To=${to.encoded()}&Index=$index&MaxNumber=$maxNumber")

    @Serializable
    data class Response(val myTickets: List<MyTicket> = emptyList(), override val error: ResponseError? = null) :
        CiCoRequest.Response
}

class TicketDetailsRequest(ticketId: Long) : CiCoRequest<Nothing, TicketDetailsRequest.Response>(
    "/CiCo/Ticket?TicketId=$ticketId", Response.serializer()
) {
    /**
     * A missing ticket decodes as null. CiBoTicketDetailsRequest, by contrast, falls back to an
     * empty CiBoTicketDetails().
     */
    @Serializable
    data class Response(val myTicket: MyTicket? = null, override val error: ResponseError? = null) :
        CiCoRequest.Response
}

class CiBoTicketDetailsRequest(ticketOrderId: Long) : CiCoRequest<Nothing, CiBoTicketDetailsRequest.Response>(
    "/CiCo/TicketOrder?TicketOrderId=$ticketOrderId", Response.serializer()
) {
    @Serializable
    data class Response(val details: CiBoTicketDetails = CiBoTicketDetails(), override val error: ResponseError? = null) :
        CiCoRequest.Response
}

class BestPriceRequest(from: String, to: String) : CiCoRequest<Nothing, BestPriceRequest.Response>(
    "/CiCo/BestPrice?From=${from.encoded()}&To=${to.encoded()}", Response.serializer()
) {
    @Serializable
    data class Response(val results: List<BestPriceResult> = emptyList(), override val error: ResponseError? = null) :
        CiCoRequest.Response
}
