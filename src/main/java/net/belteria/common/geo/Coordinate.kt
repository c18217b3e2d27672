/*
 * Holds a point in degrees and measures the great-circle distance to another point on a sphere of
 * mean Earth radius.
 */
package net.belteria.common.geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable

/** WGS84 coordinate in degrees. */
@Serializable
data class Coordinate(val lat: Double, val lon: Double) {

    /** Great-circle distance in metres (haversine). */
    fun distance(other: Coordinate): Double {
        val dLat = Math.toRadians(other.lat - lat)
        val dLon = Math.toRadians(other.lon - lon)
        // a is the squared half-chord; e.g. two points 1° of latitude apart give about 111 195 m.
        val a = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat)) * cos(Math.toRadians(other.lat)) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS * asin(sqrt(a))
    }

    companion object {
        private const val EARTH_RADIUS = 6_371_000.0
    }
}
