/*
 * Holds the shapes of the user's tickets: a sealed MyTicket base with the validity and state
 * fields that the manager's time and status filters read, two serialized subtypes told apart by
 * their serial names, and the separate ExternalMyTicket for saved external products.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.RelationArea

/**
 * A ticket of the user's orders as the app shows it.
 */
@Serializable
sealed class MyTicket {
    /**
     * TicketManager parses these as ISO 8601; empty or unreadable text counts as an open bound
     * there.
     */
    abstract val validFrom: String
    abstract val validTo: String
    /**
     * Both flags may be true at once; TicketManager counts a ticket as ACTIVE only when neither
     * is.
     */
    abstract val canceled: Boolean
    abstract val refunded: Boolean
}

/**
 * A ticket with a quota of rides, followed in lists by the rides taken from it.
 */
@Serializable
@SerialName("credit")
data class CreditMyTicket(
    val remainingQuota: Int,
    val usedQuota: Int,
    val purchasedTickets: List<PurchasedMyTicket>,
    val name: String,
    val ticketId: String,
    val orderTicketId: String,
    val orderId: String,
    val orderDate: String,
    override val validFrom: String,
    override val validTo: String,
    val priceLevel: String,
    val ticketClass: String,
    val price: Double,
    val qrCode: String?,
    val productType: String,
    val detailId: String?,
    val tariff: String,
    val productNumber: String,
    override val canceled: Boolean,
    override val refunded: Boolean,
    val ticketType: String,
    val authorizationNumber: String
) : MyTicket()

/**
 * Decoded as a MyTicket when its discriminator value is "purchased", as CreditMyTicket is for
 * "credit". Unlike CreditMyTicket, qrCode and detailId must be present and non-null here.
 */
@Serializable
@SerialName("purchased")
data class PurchasedMyTicket(
    val qrCode: String,
    val from: String,
    val fromName: String,
    val originAreaNumber: String,
    val originAreaName: String,
    val originZoneName: String,
    val originZoneId: String,
    val originZoneOperatorName: String,
    val originZoneOperatorId: String,
    val originCustomerName: String,
    val originCustomerDob: String,
    val originCustomerGender: String,
    val vatRate: Double,
    val tariffAreas: List<String>,
    val relationAreas: List<RelationArea>,
    val name: String,
    val ticketId: String,
    val orderTicketId: String,
    val orderId: String,
    val orderDate: String,
    override val validFrom: String,
    override val validTo: String,
    val priceLevel: String,
    val ticketClass: String,
    val price: Double,
    val productType: String,
    val detailId: String,
    val tariff: String,
    val productNumber: String,
    override val canceled: Boolean,
    override val refunded: Boolean,
    val ticketType: String,
    val authorizationNumber: String,
    val tracking: OrderResultTracking?,
    val ciBoId: Long,
    val usedQuota: Int,
    val eavCode: String
) : MyTicket()

/**
 * An external product the user saved at the personalization server.
 */
@Serializable
data class ExternalMyTicket(
    val userId: String,
    val ticketId: String,
    val creationDate: String,
    val tariff: String,
    val priceLevel: String,
    val key: String,
    val areaNumber: String,
    val validFrom: String,
    val validUntil: String,
    val ticketName: String
)
