/*
 * Helpers over the journey, location and tracking types: they build a text summary of a journey,
 * pick estimated times over planned ones, find stop ids by walking location parents, attach
 * notification events to an optional bundle, and compare colon-separated line ids segment by
 * segment.
 */
package net.belteria.navigation.util

import net.belteria.efa.model.Journey
import net.belteria.efa.model.Location
import net.belteria.tracking.BundleBuilder
import net.belteria.tracking.Event

fun Journey.bundleDescription(): String {
    // Each leg becomes one line. A missing time, name or id is inserted by the string template as
    // the text "null" rather than being skipped.
    return legs.joinToString("\n") {
        val departureText = (it.origin?.departureTimeEstimated ?: it.origin?.departureTimePlanned)?.format("HH:mm:ss")
        val arrivalText = (it.destination?.arrivalTimeEstimated ?: it.destination?.arrivalTimePlanned)?.format("HH:mm:ss")
        val originName = "${it.origin?.name}${it.origin?.id?.let { " ($it)" }}"
        val destinationName = "${it.destination?.name}${it.destination?.id?.let { " ($it)" }}"
        val lineName = "${(it.transportation?.name ?: it.transportation?.product?.name)} - ${it.transportation?.id}"

        "[$departureText - $arrivalText] $originName -> $destinationName ($lineName)"
    }
}

fun List<Event.StopInfo>?.containsStopId(id: String?): Boolean {
    // A null list or a null id both give false, so an unknown stop never matches.
    this ?: return false
    id ?: return false
    return this.any { it.parentId == id }
}

fun BundleBuilder?.addNotification(text: String) {
    val event = Event(action = Event.Action.Notification, content = listOf(text))
    // With a null builder the event is still built but then dropped.
    this?.addEvent(event)
}

fun Location.arrivalTime() = arrivalTimeEstimated ?: arrivalTimePlanned
fun Location.departureTime() = departureTimeEstimated ?: departureTimePlanned

fun Location.stopId(): String? {
    // Climbs the parent chain until it reaches a location of type "stop". It returns null if no
    // ancestor has that type.
    if (type == "stop") return id
    return parent?.stopId()
}

fun String?.equalsLineId(id: String): Boolean {
    this ?: return false
    if (this == id) return true

    // Only the first min(size) segments are compared. For example, "a:b" against "a:b:c" gives
    // true, while "a:b" against "a:x" gives false.
    val lineIdParts = this.split(":")
    val lineIdToCompareParts = id.split(":")
    val minSize = minOf(lineIdParts.size, lineIdToCompareParts.size)

    for (i in 0 until minSize) {
        val part = lineIdParts[i]
        val partToCompare = lineIdToCompareParts[i]

        // If both are different and not both blank, return false
        if (part != partToCompare && (part.isNotBlank() || partToCompare.isNotBlank())) return false
    }

    return true
}
