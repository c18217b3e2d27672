package net.belteria.efa.model

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime

/** The EFA coordinate / stop finder answer: `{"locations": [...]}`. */
@Serializable
data class LocationResponse(val locations: List<Location> = emptyList())

/** The EFA departure monitor answer: `{"stopEvents": [...]}`. */
@Serializable
data class DepartureMonitorResponse(val stopEvents: List<StopEvent> = emptyList())

@Serializable
data class StopEvent(
    val location: Location? = null,
    val departureTimePlanned: DateTime? = null,
    val transportation: Transportation? = null
)
