package net.belteria.cibo.util

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import net.belteria.cibo.Stop
import net.belteria.common.http.HTTPClient
import net.belteria.common.logger.Logging
import net.belteria.tracking.Event

/**
 * Debug mode is the app's debug mode, which also turns console logging on.
 */
fun isDebug() = Logging.consoleLoggingEnabled

/**
 * Seconds from local to server time, from the response's Date header; null without one.
 */
fun timeDifference(response: HTTPClient.Response): Int? =
    response.headers["Date"]?.let { date ->
        runCatching {
            val server = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            ((server - System.currentTimeMillis()) / 1000).toInt()
        }.getOrNull()
    }

fun Event.StopInfo.toStop() = Stop(name ?: "", id ?: "", wgs84?.lat, wgs84?.lon)
