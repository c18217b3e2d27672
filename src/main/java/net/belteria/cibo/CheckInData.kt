/*
 * Holds one check-in's stop, passenger and bike counts, class, discount card, existing ticket and
 * key/value options as a serializable value, and converts it between three forms. JSON strings go
 * through toJson and fromJson. toCheckInPayload and fromCheckInPayload map it to and from the HTTP
 * CheckInRequest.Payload. toStopInfo builds the tracking event's stop record, pulling extra stop
 * data out of the common options.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.concurrent.freeze
import net.belteria.common.util.jsonNonstrict
import net.belteria.tracking.Event

@Serializable
data class CheckInData (
    val stop: Stop,
    val numAdults: Int,
    val numChildren: Int,
    val numAnimals: Int,
    val numBikes: Int,
    val firstClass: Boolean,
    val discountCard: String? = null,
    val existingTicket: ExistingTicket? = null,
    val commonOptions: List<CommonOption>? = null
) {
    init {
        freeze()
    }

    // Convenience constructor for check-ins without a discount card.
    constructor(
        stop: Stop,
        numAdults: Int,
        numChildren: Int,
        numAnimals: Int,
        numBikes: Int,
        firstClass: Boolean,
        existingTicket: ExistingTicket? = null,
        commonOptions: List<CommonOption>? = null
    ) : this(stop, numAdults, numChildren, numAnimals, numBikes, firstClass, null, existingTicket, commonOptions)

    fun toJson() = json.encodeToString(serializer(), this)

    internal fun toStopInfo() = Event.StopInfo(
        id = stop.globalId,
        name = stop.name,
        omc = runCatching {
            // A missing stop_omc option gives null, which the elvis turns into 0; a non-numeric
            // value such as "abc" makes toInt throw, which runCatching also turns into 0, while
            // "12" gives 12.
            commonOptions?.firstOrNull { it.key == "stop_omc"}?.value?.toInt()
        }.getOrDefault(0) ?: 0,
        nets = commonOptions?.firstOrNull { it.key == "stop_nets"}?.value?.let {
            // The option's value is itself a JSON array of nets, decoded with the lenient parser;
            // nets stays null when there is no stop_nets option.
            jsonNonstrict.decodeFromString(ListSerializer(Event.StopInfo.Net.serializer()), it)
        },
        wgs84 = stop.wgs84
    )

    /**
     * The coordinate list has one entry only when the stop has both lat and lon, otherwise it is
     * empty. Common options are the caller's base options followed by this check-in's own, or only
     * the base ones when it has none.
     */
    internal fun toCheckInPayload(baseCommonOptions: List<net.belteria.cibo.http.cibo.CommonOption>) =
        CheckInRequest.Payload(
            numAdults = numAdults,
            numChildren = numChildren,
            numBikes = numBikes,
            numAnimals = numAnimals,
            stop = stop.name,
            stopId = stop.globalId,
            coord = listOfNotNull(
                element = stop.lon?.let { lon -> stop.lat?.let { lat ->
                    Coordinate(lat, lon)
                } }
            ),
            firstClass = firstClass,
            discountCard = discountCard,
            existingTicket = existingTicket?.let {
                CheckInRequest.Payload.ExistingTicket(it.ticket, it.ticketID,  it.areaNumber)
            },
            commonOptions = baseCommonOptions + commonOptions?.map {
                net.belteria.cibo.http.cibo.CommonOption(it.key, it.value)
            }.orEmpty()
        )

    companion object {
        // Any decoding error yields null rather than an exception.
        fun fromJson(str: String) = runCatching {
            json.decodeFromString(serializer(), str)
        }.getOrNull()

        // Only the first coordinate is read back, so lat and lon are null for an empty list. The
        // payload's options are copied whole, so a payload built by toCheckInPayload brings its
        // base options along too.
        internal fun fromCheckInPayload(payload: CheckInRequest.Payload) =
            CheckInData(
                numAdults = payload.numAdults,
                numChildren = payload.numChildren,
                numAnimals = payload.numAnimals,
                numBikes = payload.numBikes,
                firstClass = payload.firstClass,
                discountCard = payload.discountCard,
                existingTicket = payload.existingTicket?.let {
                    ExistingTicket(it.ticket, it.ticketID, it.areaNumber)
                },
                stop = Stop(payload.stop, payload.stopId, lat = payload.coord.firstOrNull()?.lat, lon = payload.coord.firstOrNull()?.lon),
                commonOptions = payload.commonOptions?.map { CommonOption(it.key, it.value) }
            )
    }

    /**
     * Its three strings pass unchanged to and from the payload's ExistingTicket.
     */
    @Serializable
    data class ExistingTicket(val ticket: String, val ticketID: String, val areaNumber: String) {
        init {
            freeze()
        }

        fun toJson() = json.encodeToString(serializer(), this)

        companion object {
            fun fromJson(str: String) = runCatching {
                json.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }
}
