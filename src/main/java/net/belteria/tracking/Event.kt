/*
 * Defines one tracking event and its nested location, stop and vehicle parts, all serializable and
 * nearly all optional, so an event carries only what its action needs. The supervisor rules read
 * them, e.g. stops from StopFound and StopLost, and routeInfo from RouteUpdate.
 */
package net.belteria.tracking

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime

/**
 * Something the tracking observed at [datetime]; which fields are set depends on [action].
 */
@Serializable
data class Event(
    val action: Action,
    val datetime: DateTime = DateTime(),
    val location: Location? = null,
    val stopInfo: List<StopInfo>? = null,
    val vehicleInfo: List<VehicleInfo>? = null,
    val routeInfo: Boolean? = null,
    val content: List<String>? = null
) {
    /**
     * Written by constant name, e.g. "CheckIn".
     */
    enum class Action { Start, Resume, CheckIn, LocationUpdate, StopFound, StopLost, VehicleUpdate, RouteUpdate, Notification }

    /** Speed in m/s, accuracy in metres. */
    @Serializable
    data class Location(
        val wgs84: Coordinate? = null,
        val speed: Double? = null,
        val accuracy: Int? = null,
        val isMockLocation: Boolean? = null
    )

    @Serializable
    data class StopInfo(
        val id: String? = null,
        val name: String? = null,
        val omc: Int = 0,
        val nets: List<Net>? = null,
        val wgs84: Coordinate? = null,
        val parentId: String? = null,
        val isTransferStation: Boolean? = null
    ) {
        @Serializable
        data class Net(val name: String, val number: Int)
    }

    /**
     * firstSeenAt defaults to DateTime(), as Event.datetime does.
     */
    @Serializable
    data class VehicleInfo(val id: String? = null, val firstSeenAt: DateTime = DateTime())
}
