package net.belteria.navigation.data

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime

/**
 * One step of a journey; it is done when the user reaches [coordinate] (EnterVehicle: leaves it
 * on the line).
 */
@Serializable
data class NavigationAction(
    val legIndex: Int,
    val index: Int,
    val globalId: String,
    val state: NavigationState,
    val currentEntryName: String? = null,
    val currentEntryTime: DateTime? = null,
    val currentTransportationName: String? = null,
    val nextEntryName: String? = null,
    val nextEntryTime: DateTime? = null,
    val coordinate: Coordinate
)
