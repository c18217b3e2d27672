/*
 * Pairs a check-in payload with its ticket response; the checkout stop, token and forced check-out
 * info are optional and default to null.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.cibo.CheckInRequest

@Serializable
data class CurrentTrip(
    val checkIn: CheckInRequest.Payload,
    val ticket: CheckInRequest.Response,
    val checkOutLocation: Stop? = null,
    val token: String? = null,
    val forcedCheckOutInfo: ForcedCheckOutInfo? = null,
)
