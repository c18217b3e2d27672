/*
 * Declares the check-out call: a POST to /CiCo/CheckOut carrying the trip id, the kind of
 * check-out and optionally the stop. Errors are tagged with the CheckOut location.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.HTTPMethod

class CheckOutRequest : CiCoRequest<CheckOutRequest.Payload, CheckOutRequest.Response>(
    "/CiCo/CheckOut", Response.serializer(), HTTPMethod.POST, Payload.serializer(), ErrorLocation.CheckOut
) {
    /**
     * The stop fields are optional, and coord is a list that ControllerImpl fills with at most the
     * stop's one coordinate.
     */
    @Serializable
    data class Payload(
        val tripId: String,
        val checkOutType: CheckOutType,
        val stop: String? = null,
        val stopId: String? = null,
        val coord: List<Coordinate> = emptyList()
    ) {
        /**
         * User is the user's own check-out; Assist types follow a suggestion the user confirmed,
         * BeOut types are forced by a rule.
         */
        @Serializable
        enum class CheckOutType {
            User,
            AssistRemindToCheckOut,
            AssistExitVehicleNoTransitStation,
            AssistLeftStationOnFoot,
            BeOutExitVehicleNoTransitStation,
            BeOutStoppedUsingPublicTransport,
            BeOutMaxStopStayPeriod,
            BeOutMaxTravelTime,
            BeOutFakeGPS,
            BeOutLeftValidTrafficNetwork
        }
    }

    /**
     * The defaults let a reply holding only an error decode. In that case tripId is empty and
     * price is 0.0.
     */
    @Serializable
    data class Response(val tripId: String = "", val price: Double = 0.0, override val error: ResponseError? = null) :
        CiCoRequest.Response
}
