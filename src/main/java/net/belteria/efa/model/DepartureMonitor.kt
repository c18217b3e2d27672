package net.belteria.efa.model

import kotlinx.serialization.Serializable

/** The EFA coordinate / stop finder answer: `{"locations": [...]}`. */
@Serializable
data class LocationResponse(val locations: List<Location> = emptyList())

/** The EFA departure monitor answer: `{"stopEvents": [...]}`. */
@Serializable
data class DepartureMonitorResponse(val stopEvents: List<StopEvent> = emptyList())

@Serializable
data class StopEvent(val transportation: Transportation? = null)
