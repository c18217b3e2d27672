package net.belteria.common.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * A point in time with millisecond precision. Differences and offsets are in seconds.
 */
@Serializable(with = ISO8601DateTimeSerializer::class)
data class DateTime(val millis: Long = System.currentTimeMillis()) : Comparable<DateTime> {

    operator fun plus(seconds: Number) = DateTime(millis + (seconds.toDouble() * 1000).toLong())

    operator fun minus(seconds: Number) = plus(-seconds.toDouble())

    /** Seconds from [other] to this. */
    operator fun minus(other: DateTime): Double = (millis - other.millis) / 1000.0

    override fun compareTo(other: DateTime) = millis.compareTo(other.millis)

    /** Formats in the device's time zone with a [SimpleDateFormat] pattern. */
    fun format(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    override fun toString() = ISO8601Formatter.format(this)
}
