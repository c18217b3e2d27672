/*
 * Holds the shared Json setup and the serializable result types that the controller hands to
 * callbacks and delegates. These are check-out results, completed tickets, order windows,
 * best-price results and ticket-order details.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.belteria.cibo.http.cibo.CheckOutRequest

/**
 * The public types' JSON form.
 */
val json = Json {
    // Fields in server replies that the types do not declare are skipped instead of failing the
    // decode.
    ignoreUnknownKeys = true
    // Properties that still hold their default value are written out too, so encoded objects carry
    // every field.
    encodeDefaults = true
}

@Serializable
data class CheckOutData(
    val tripId: String,
    val price: Double,
    val checkOutType: CheckOutRequest.Payload.CheckOutType,
    val stop: Stop? = null
)

/**
 * A completed trip as a ticket; it belongs to the order window and ticket order of its day.
 */
@Serializable
data class MyTicket(
    val id: Long,
    val orderWindowId: Long,
    val ticketOrderId: Long,
    val tripId: String,
    val from: String,
    val to: String? = null,
    val checkIn: String,
    val checkOut: String? = null,
    val checkOutType: String? = null,
    val price: Double = 0.0,
    val qrCode: String = ""
)

@Serializable
data class OrderWindow(val id: Long, val from: String, val to: String, val numberOfTickets: Int, val price: Double)

@Serializable
data class BestPriceResult(val date: String, val numberOfTrips: Int, val sumOfPrices: Double, val bestPrice: Double)

@Serializable
data class CiBoTicketDetails(
    val ticketOrderId: Long = 0,
    val from: String = "",
    val to: String = "",
    val tickets: List<MyTicket> = emptyList(),
    val sumOfPrices: Double = 0.0,
    val bestPrice: Double = 0.0
)
