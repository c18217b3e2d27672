/*
 * Describes a stop by name and global id, with optional coordinates and server options. toStopInfo
 * reuses CheckInData's conversion with zero passengers, so the area checks see a stop in the same
 * form as at check-in.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.concurrent.freeze

/**
 * A stop; nearby stops carry the server's options (e.g. "stop_omc", "stop_nets").
 */
@Serializable
data class Stop(
    val name: String,
    val globalId: String,
    val lat: Double? = null,
    val lon: Double? = null,
    @Serializable(with = CommonOptionServerSerializer::class)
    val commonOptions: List<CommonOption> = emptyList()
) {
    init {
        freeze()
    }

    /**
     * Null unless both lat and lon are present.
     */
    val wgs84: Coordinate?
        get() = lat?.let { lat -> lon?.let { Coordinate(lat, it) } }

    internal fun toStopInfo() =
        CheckInData(this, 0, 0, 0, 0, false, discountCard = null, commonOptions = commonOptions).toStopInfo()
}
