/*
 * Public face of navigation: listeners, the EFA server base, starting or resuming from journey
 * JSON, stopping, new routes, answers to prompts and the stop radar.
 */
package net.belteria.navigation.interfaces

import net.belteria.navigation.data.NavigationAssistant

interface NavigationManager {
    /** The journey's actions as a JSON array, null while not navigating. */
    val navigationActions: String?
    fun addListener(listener: NavigationListener)
    fun removeListener(listener: NavigationListener)
    fun setEfa(efa: String)
    fun startNavigation(journeyJson: String, sendBundle: Boolean)
    fun resumeTracking(journeyJson: String, sendBundle: Boolean)
    fun stopNavigation()
    fun recalculateFromCoordinate(lat: Double, lon: Double)
    fun navigationActionCallback(value: NavigationAssistant)
    fun triggerStopRadar(value: Int)
}
