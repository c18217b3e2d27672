package net.belteria.ticketing.data.personalization

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime

/**
 * An external product as the personalization server keeps it for a user.
 */
@Serializable
data class PersonalizationTicket(
    val id: Long? = null,
    val userId: Long,
    val created: DateTime? = null,
    val tariff: String? = null,
    val priceLevel: String? = null,
    val key: String? = null,
    val areaNumber: String? = null,
    val validFrom: DateTime? = null,
    val validUntil: DateTime? = null,
    val name: String? = null
)
