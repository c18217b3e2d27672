/*
 * Models the orders the shop returns for its orders list, which TicketManager decodes and expands
 * into tickets with toMyTickets. Nearly every field has a default, so an order needs only id and
 * bookingDate, and a missing tickets list reads as empty.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

/**
 * An order as the shop server returns it.
 */
@Serializable
data class OrderResult(
    val id: Long,
    val bookingDate: String,
    val price: Double? = null,
    val refund: Double? = null,
    val productType: String? = null,
    val ciBoId: Long? = null,
    val vatRate: Double? = null,
    val tracking: OrderResultTracking? = null,
    val tickets: List<OrderResultTicket> = listOf()
)

/**
 * The check-in and check-out times of a CiBo trip.
 */
@Serializable
data class OrderResultTracking(val departure: String? = null, val arrival: String? = null)

/**
 * Only id is required; every other field, details included, is null when absent.
 */
@Serializable
data class OrderResultTicket(
    val id: Long,
    val ticketId: String? = null,
    val ticketName: String? = null,
    val ticketType: String? = null,
    val productNumber: String? = null,
    val tariff: String? = null,
    val priceLevel: String? = null,
    val ticketClass: String? = null,
    val price: Double? = null,
    val allowedQuota: Int? = null,
    val usedQuota: Int? = null,
    val validFrom: String? = null,
    val validTo: String? = null,
    val canceled: Boolean? = null,
    val refunded: Boolean? = null,
    val authorizationNumber: String? = null,
    val eavCode: String? = null,
    val details: List<OrderResultTicketDetail>? = null
)

/**
 * Every field is optional, so an empty object {} decodes.
 */
@Serializable
data class OrderResultTicketDetail(
    val id: Long? = null,
    val validFrom: String? = null,
    val validTo: String? = null,
    val price: Double? = null,
    val usedQuota: Int? = null,
    val authorizationNumber: String? = null,
    val qrCode: String? = null,
    val origin: String? = null,
    val originName: String? = null,
    val areaNumber: String? = null,
    val areaName: String? = null,
    val zoneName: String? = null,
    val zoneId: String? = null,
    val targetZoneName: String? = null,
    val targetZoneId: String? = null,
    val holder: String? = null,
    val dateOfBirth: String? = null,
    val gender: String? = null,
    val tariffAreas: List<String>? = null,
    val routeAreas: List<RouteArea>? = null
)

/**
 * Same shape as RelationArea, kept as its own type.
 */
@Serializable
data class RouteArea(val id: String, val name: String)
