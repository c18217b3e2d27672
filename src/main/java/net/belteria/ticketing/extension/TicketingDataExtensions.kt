/*
 * Converts shop order results and personalization tickets into the app's ticket models.
 * `toMyTickets` walks each ticket of an order and skips entries whose ticketId is "storno". A
 * ticket with a quota becomes a `CreditMyTicket` followed by one `PurchasedMyTicket` per detail.
 * Any other ticket becomes a single `PurchasedMyTicket` built from its first detail.
 * `fillPurchasedTicket` merges detail values with ticket- and order-level fallbacks. Missing
 * strings become "" and missing numbers become 0.0 or -1.
 */
package net.belteria.ticketing.extension

import net.belteria.common.logger.Logging
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.OrderResultTicketDetail
import net.belteria.ticketing.data.shop.PurchasedMyTicket

private val logger = Logging.logger("TicketingDataExtension")
fun OrderResult.toMyTickets(): List<MyTicket> {
    val ownTickets = mutableListOf<MyTicket>()
    for (ticket in this.tickets) {
        if (ticket.ticketId == "storno") continue
        // allowedQuota must be non-null here, or `!!` throws. A value of 0 or more takes the
        // credit branch, and -1 or less takes the single-ticket branch. For example, allowedQuota
        // 3 with two details adds three list entries: the credit ticket and two purchased tickets.
        if (ticket.allowedQuota!! > -1) {
            val purchasedTickets = mutableListOf<PurchasedMyTicket>()
            // With null details, the credit ticket gets an empty purchasedTickets list and nothing
            // else is added for it.
            ticket.details?.forEach { ticketDetail ->
                purchasedTickets.add(fillPurchasedTicket(this, ticket, ticketDetail))
            }
            val myTicket = CreditMyTicket(
                remainingQuota = ticket.allowedQuota!!,
                usedQuota = ticket.usedQuota ?: -1,
                purchasedTickets = purchasedTickets,

                name = ticket.ticketName ?: "",
                ticketId = ticket.ticketId ?: "",
                orderTicketId = ticket.id.toString(),
                orderId = id.toString(),
                orderDate = bookingDate,
                validFrom = ticket.validFrom ?: "",
                validTo = ticket.validTo ?: "",
                priceLevel = ticket.priceLevel ?: "",
                ticketClass = ticket.ticketClass ?: "",
                price = ticket.price ?: 0.0,
                qrCode = null,
                productType = productType ?: "",
                detailId = null,
                tariff = ticket.tariff ?: "",
                productNumber = ticket.productNumber ?: "",
                canceled = ticket.canceled ?: false,
                refunded = ticket.refunded ?: false,
                ticketType = ticket.ticketType ?: "",
                authorizationNumber = ticket.authorizationNumber ?: ""
            )
            ownTickets.add(myTicket)
            // Purchased tickets appear twice, nested inside the credit ticket and again flat in
            // the result, right after it.
            ownTickets.addAll(purchasedTickets)
        } else {
            // With no details, null is passed, so the purchased ticket is built only from ticket-
            // and order-level values.
            ownTickets.add(
                fillPurchasedTicket(
                    this,
                    ticket,
                    ticket.details?.firstOrNull())
            )
        }
    }

    return ownTickets
}

fun fillPurchasedTicket(
    order: OrderResult,
    ticket: OrderResultTicket,
    ticketDetail: OrderResultTicketDetail?
): PurchasedMyTicket {
    // Detail validity wins unless it is null or empty, in which case the ticket's validity is
    // used.
    var validFrom = ticketDetail?.validFrom
    if (validFrom.isNullOrEmpty()) validFrom = ticket.validFrom
    var validTo = ticketDetail?.validTo
    if (validTo.isNullOrEmpty()) validTo = ticket.validTo
    // A detail with usedQuota above 0 is priced 0.0; for example, usedQuota 1 with price 12.5
    // gives 0.0. Without a detail this is null and becomes 0.0 when the result is built.
    var ticketPrice = if ((ticketDetail?.usedQuota ?: 0) > 0) 0.0 else ticketDetail?.price
    // Tracking timestamps are normalized to carry a trailing "Z"
    val orderTracking =
        order.tracking?.copy(
            departure = if (order.tracking!!.departure?.endsWith("Z") == true)
                order.tracking!!.departure else if (order.tracking!!.departure == null)
                "" else order.tracking!!.departure + "Z",
            arrival = if (order.tracking!!.arrival?.endsWith("Z") == true)
                order.tracking!!.arrival else if (order.tracking!!.arrival == null)
                "" else order.tracking!!.arrival + "Z",
        )

    // CiBo orders take validity from tracking and price from the order minus refunds
    if (order.productType == "CiBo" && orderTracking != null) {
        // Only non-empty timestamps override, so a null departure (normalized to "") keeps the
        // validity chosen above.
        if (!orderTracking.departure.isNullOrEmpty()) validFrom = orderTracking.departure
        if (!orderTracking.arrival.isNullOrEmpty()) validTo = orderTracking.arrival
        // For example, price 20.0 and refund 5.0 give 15.0, even when a used quota had set the
        // price to 0.0.
        ticketPrice = (order.price ?: 0.0) - (order.refund ?: 0.0)
    }

    var authorizationNumber = ""
    // The detail's authorization number takes precedence; the ticket's is used only when the
    // detail's is null or empty, otherwise the result stays "".
    if (!ticketDetail?.authorizationNumber.isNullOrEmpty()) {
        authorizationNumber = ticketDetail?.authorizationNumber as String
    }

    if (authorizationNumber.isEmpty() && !ticket.authorizationNumber.isNullOrEmpty()) authorizationNumber =
        ticket.authorizationNumber.toString()

    return PurchasedMyTicket(

        qrCode = ticketDetail?.qrCode ?: "",
        from = ticketDetail?.origin ?: "",
        fromName = ticketDetail?.originName ?: "",
        originAreaNumber = ticketDetail?.areaNumber ?: "",
        originAreaName = ticketDetail?.areaName ?: "",
        originZoneName = ticketDetail?.zoneName ?: "",
        originZoneId = ticketDetail?.zoneId ?: "",
        originZoneOperatorName = ticketDetail?.targetZoneName ?: "",
        originZoneOperatorId = ticketDetail?.targetZoneId ?: "",
        originCustomerName = ticketDetail?.holder ?: "",
        originCustomerDob = ticketDetail?.dateOfBirth ?: "",
        originCustomerGender = ticketDetail?.gender ?: "",

        vatRate = order.vatRate ?: 0.0,
        tariffAreas = ticketDetail?.tariffAreas ?: listOf(),
        relationAreas = ticketDetail?.routeAreas?.map {
            RelationArea(
                it.id,
                it.name
            )
        } ?: listOf(),

        name = ticket.ticketName ?: "",
        ticketId = ticket.ticketId ?: "",
        orderTicketId = ticket.id.toString(),
        orderId = order.id.toString(),

        orderDate = order.bookingDate,
        validFrom = validFrom ?: "",
        validTo = validTo ?: "",
        priceLevel = ticket.priceLevel ?: "",
        ticketClass = ticket.ticketClass ?: "",
        price = ticketPrice ?: 0.0,
        productType = order.productType ?: "",
        detailId = ticketDetail?.id?.toString() ?: "",
        tariff = ticket.tariff ?: "",
        productNumber = ticket.productNumber ?: "",
        canceled = ticket.canceled ?: false,
        refunded = ticket.refunded ?: false,
        ticketType = ticket.ticketType ?: "",
        authorizationNumber = authorizationNumber,
        tracking = orderTracking,
        ciBoId = order.ciBoId ?: -1,
        usedQuota = ticketDetail?.usedQuota ?: -1,

        eavCode  = ticket.eavCode ?: "",
    )
}

/**
 * Date fields are formatted as ISO 8601 strings, and null dates become "". userId is converted
 * with `toString` and has no "" fallback.
 */
fun PersonalizationTicket.toExternalMyTicket(): ExternalMyTicket =
    ExternalMyTicket(
        userId = userId.toString(),
        ticketId = id?.toString() ?: "",
        creationDate = created?.let { ISO8601Formatter.format(it) } ?: "",
        tariff = tariff ?: "",
        priceLevel = priceLevel ?: "",
        key = key ?: "",
        areaNumber = areaNumber ?: "",
        validFrom = validFrom?.let { ISO8601Formatter.format(it) } ?: "",
        validUntil = validUntil?.let { ISO8601Formatter.format(it) } ?: "",
        ticketName = name ?: ""
    )
