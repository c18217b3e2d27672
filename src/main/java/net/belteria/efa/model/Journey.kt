/*
 * Serializable models of the EFA trip answer: journeys made of legs, each with end points, an
 * optional stop list, a line and a path. Every field has a default, so a missing key decodes to
 * null or an empty list instead of failing.
 */
package net.belteria.efa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime

/** The EFA trip answer: `{"journeys": [...]}`. */
@Serializable
data class JourneyResponse(val journeys: List<Journey> = emptyList())

@Serializable
data class Journey(val legs: List<Leg> = emptyList())

/** [duration] in seconds; [coords] is the leg's path as [lat, lon] pairs. */
@Serializable
data class Leg(
    val duration: Int? = null,
    val origin: Location? = null,
    val destination: Location? = null,
    val transportation: Transportation? = null,
    val stopSequence: List<Location>? = null,
    val coords: List<List<Double>>? = null
)

/** [coord] is [lat, lon]. */
@Serializable
data class Location(
    val id: String? = null,
    val name: String? = null,
    val type: String? = null,
    val parent: Location? = null,
    val coord: List<Double>? = null,
    val arrivalTimePlanned: DateTime? = null,
    val arrivalTimeEstimated: DateTime? = null,
    val departureTimePlanned: DateTime? = null,
    val departureTimeEstimated: DateTime? = null
)

@Serializable
data class Transportation(val id: String? = null, val name: String? = null, val product: Product? = null)

/**
 * The JSON key is "class", a Kotlin keyword; the controller treats classes 97–100 as foot paths.
 */
@Serializable
data class Product(val name: String? = null, @SerialName("class") val productClass: Int? = null)
