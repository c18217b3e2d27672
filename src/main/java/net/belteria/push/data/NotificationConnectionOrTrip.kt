package net.belteria.push.data

import kotlinx.serialization.Serializable

/**
 * A connection (origin to destination) or a trip (one ride of a line) to be told about; departure
 * is ISO 8601. id is the subscription's, given by the server.
 */
@Serializable
data class NotificationConnectionOrTrip(
    val origin: String,
    val destination: String,
    val departure: String,
    val line: String? = null,
    val id: Long? = null
)
