/*
 * Converts DateTime to and from ISO 8601 text and plugs that into kotlinx.serialization, so a
 * serialized DateTime is a UTC string ending in Z. Parsing reports bad text as null, which the
 * serializer turns into an IllegalArgumentException. jsonNonstrict is the lenient Json the
 * navigation code encodes and decodes with.
 */
package net.belteria.common.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

object ISO8601Formatter {

    /** Text without an offset counts as UTC. Returns null for text that is not ISO 8601. */
    fun parse(text: String): DateTime? = runCatching {
        // ISO_DATE_TIME takes an optional offset and zone id; any other text throws, and
        // runCatching makes that null.
        val parsed = DateTimeFormatter.ISO_DATE_TIME.parse(text.trim())
        val instant = if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) Instant.from(parsed)
        else LocalDateTime.from(parsed).toInstant(ZoneOffset.UTC)
        DateTime(instant.toEpochMilli())
    }.getOrNull()

    /** UTC, e.g. "2026-01-01T10:00:00Z". */
    fun format(dateTime: DateTime): String = Instant.ofEpochMilli(dateTime.millis).toString()
}

fun String.parseIso8601() = ISO8601Formatter.parse(this)

object ISO8601DateTimeSerializer : KSerializer<DateTime> {
    override val descriptor = PrimitiveSerialDescriptor("net.belteria.common.util.DateTime", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: DateTime) = encoder.encodeString(ISO8601Formatter.format(value))

    override fun deserialize(decoder: Decoder): DateTime {
        val text = decoder.decodeString()
        return ISO8601Formatter.parse(text) ?: throw IllegalArgumentException("Not an ISO 8601 date: $text")
    }
}

val jsonNonstrict = Json {
    // Unknown keys are skipped, so server fields the models lack don't fail decoding.
    ignoreUnknownKeys = true
    isLenient = true
}
