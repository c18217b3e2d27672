/*
 * An id and name pair, listed in PurchasedMyTicket.relationAreas.
 */
package net.belteria.ticketing.data

import kotlinx.serialization.Serializable

@Serializable
data class RelationArea(val id: String, val name: String)
