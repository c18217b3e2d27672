/*
 * Declares the check-in call: a POST to /CiCo/CheckIn whose reply decodes into Response. Errors
 * are tagged with the CheckIn location.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.HTTPMethod
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

class CheckInRequest : CiCoRequest<CheckInRequest.Payload, CheckInRequest.Response>(
    "/CiCo/CheckIn", Response.serializer(), HTTPMethod.POST, Payload.serializer(), ErrorLocation.CheckIn
) {
    /**
     * Passenger counts, the start stop's name and id, and its coordinates. The optional discount
     * card, existing ticket and options default to null.
     */
    @Serializable
    data class Payload(
        val numAdults: Int,
        val numChildren: Int,
        val numBikes: Int,
        val numAnimals: Int,
        val stop: String,
        val stopId: String,
        val coord: List<Coordinate>,
        val firstClass: Boolean,
        val discountCard: String? = null,
        val existingTicket: ExistingTicket? = null,
        val commonOptions: List<CommonOption>? = null
    ) {
        @Serializable
        data class ExistingTicket(val ticket: String, val ticketID: String, val areaNumber: String)
    }

    /**
     * Every field is nullable with a null default, so a reply holding only an error still decodes.
     * validFrom and validTo are read as ISO 8601 date-times.
     */
    @Serializable
    data class Response(
        val tripId: String? = null,
        val qrCode: String? = null,
        @Serializable(with = ISO8601DateTimeSerializer::class) val validFrom: DateTime? = null,
        @Serializable(with = ISO8601DateTimeSerializer::class) val validTo: DateTime? = null,
        val holder: String? = null,
        val dob: String? = null,
        val gender: String? = null,
        val tariffScopeArea: String? = null,
        val tariffScope: List<String>? = null,
        override val error: ResponseError? = null
    ) : CiCoRequest.Response
}
