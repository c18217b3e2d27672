/*
 * Serializable record of a check-out that holds its check-out type, the stop and a notification,
 * plus a timestamp stored as ISO 8601 text.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

@Serializable
data class ForcedCheckOutInfo(
    val type: CheckOutRequest.Payload.CheckOutType,
    @Serializable(with = ISO8601DateTimeSerializer::class) val dateTime: DateTime,
    val stop: Stop,
    val notification: Notification
)
