/*
 * Builds one JSON string per listener callback: an object with a "type" name and the callback's
 * arguments as fields, handed on to Dart. All methods go through the private event builder, which
 * puts "type" first, so it leads every object.
 */
package net.belteria.navigation_plugin

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import net.belteria.navigation.data.NavigationActionError
import net.belteria.navigation.data.NavigationNewRequestReason
import net.belteria.navigation.data.NavigationState

/**
 * Turns the manager's callbacks into the event JSON for Dart: `{"type": ..., ...}`.
 */
object JsonConverterHelper {

    private fun event(type: String, fields: JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject { put("type", type); fields() }.toString()

    fun convertLocationParametersToJson(latitude: Double, longitude: Double, accuracy: Double) =
        event("LOCATION_UPDATE") { put("latitude", latitude); put("longitude", longitude); put("accuracy", accuracy) }

    fun convertActionErrorToJson(type: NavigationActionError) = event("ACTION_ERROR") { put("error", type.name) }

    /**
     * services becomes a JSON array of strings in list order.
     */
    fun convertVehicleInfoParametersToJson(serviceList: List<String>) =
        event("VEHICLE_INFO_UPDATE") { putJsonArray("services") { serviceList.forEach { add(it) } } }

    fun convertVehicleInfoResponseToJson(successful: Boolean, code: Int) =
        event("VEHICLE_INFO_RESPONSE") { put("successful", successful); put("code", code) }

    /**
     * The action JSON is nested as a string value, not as an object.
     */
    fun convertPositionUnclearedToJson(navigationActionString: String) =
        event("POSITION_UNCLEARED") { put("navigationAction", navigationActionString) }

    /**
     * Only the position and state are sent; the names and times that onStateChange carries are
     * left out, and a null state becomes JSON null.
     */
    fun convertStateParametersToJson(index: Int, legIndex: Int, globalId: String, navigationState: NavigationState?) =
        event("STATE_CHANGE") {
            put("index", index); put("legIndex", legIndex); put("globalId", globalId); put("state", navigationState?.name)
        }

    fun convertStopNavigationToJson() = event("STOP_NAVIGATION")

    /**
     * originalJson is put as a string value, not as a nested object.
     */
    fun convertNewRequestToJson(originalJson: String, newRequestReason: NavigationNewRequestReason) =
        event("NEW_REQUEST") { put("reason", newRequestReason.name); put("originalJson", originalJson) }
}
