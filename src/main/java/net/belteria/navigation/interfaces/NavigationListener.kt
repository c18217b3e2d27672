/*
 * Receives what the navigation controller reports: fixes, errors, stop radar lines and result,
 * unclear positions, each newly current action, the end of navigation and new journeys found.
 */
package net.belteria.navigation.interfaces

import net.belteria.common.util.DateTime
import net.belteria.navigation.data.NavigationActionError
import net.belteria.navigation.data.NavigationNewRequestReason
import net.belteria.navigation.data.NavigationState

interface NavigationListener {
    fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Double)
    fun onActionError(type: NavigationActionError)
    fun onVehicleInfoUpdate(serviceList: List<String>)
    fun onVehicleInfoResponse(successful: Boolean, code: Int)
    /**
     * The argument is the unclear action encoded as JSON.
     */
    fun onPositionUncleared(navigationActionString: String)
    fun onStateChange(
        legIndex: Int,
        index: Int,
        globalId: String,
        navigationState: NavigationState?,
        currentEntryName: String?,
        currentEntryTime: DateTime?,
        currentTransportationName: String?,
        nextEntryName: String?,
        nextEntryTime: DateTime?
    )
    fun onStopNavigation()
    /**
     * originalJson is the first journey of the EFA answer, as raw JSON.
     */
    fun onNewRequest(originalJson: String, newRequestReason: NavigationNewRequestReason)
}
