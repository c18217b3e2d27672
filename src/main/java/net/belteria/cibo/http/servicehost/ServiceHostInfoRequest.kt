/*
 * Fetches service host details from the configured base URL's ServiceHost/Info endpoint and
 * decodes the JSON body into the nested Response classes. A time difference taken from the
 * response is written into the configuration before the status is checked. A successful response
 * yields the parsed data. A failed status is logged and gives null.
 */
package net.belteria.cibo.http.servicehost

import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.util.timeDifference
import net.belteria.common.http.HTTPClient
import net.belteria.common.logger.Logging
import net.belteria.common.util.jsonNonstrict
import net.belteria.common.util.concurrent.mainDispatcher

class ServiceHostInfoRequest {

    @Serializable
    data class Response(
        @SerialName("Environment") val environment: String,
        @SerialName("Modules") val modules: List<Module>,
        @SerialName("Server") val server: String,
        @SerialName("TimeZone") val timeZone: TimeZone,
        @SerialName("Version") val version: String
    ) {
        @Serializable
        data class Module(
            @SerialName("Name") val name: String,
            @SerialName("Protected") val `protected`: Boolean,
            @SerialName("Running") val running: Boolean,
            @SerialName("Version") val version: String
        )

        @Serializable
        data class TimeZone(
            @SerialName("DaylightName") val daylightName: String,
            @SerialName("DaylightSavingTime") val daylightSavingTime: Boolean,
            @SerialName("Name") val name: String,
            @SerialName("UtcOffset") val utcOffset: Long
        )
    }

    suspend fun run(config: Configuration): Response? {

        val logger = Logging.logger("ServiceHostInfoRequest")

        val http = HTTPClient()
        val response = http.getAsync(
            url = "${config.baseUrl.trim('/')}/ServiceHost/Info"
        )

        // This runs before the status check, so a failed request can still update the stored time
        // difference.
        val difference = timeDifference(response)
        if (difference != null) {
            // Update the time difference in the configuration on the main thread.
            withContext(mainDispatcher) {
                config.timeDifference = difference
            }
        }

        return if (response.statusCode.isSuccessful) {
            // A successful status with no body returns null without logging.
            response.body?.let {
                try {
                    jsonNonstrict.decodeFromString<Response>(it.decodeToString())
                } catch (error: Throwable) {
                    logger.error(error) { "Could not parse response" }
                    // Rethrown after logging, so callers see a parse failure as an exception
                    // rather than as null.
                    throw error
                }
            }
        } else {
            logger.error { "Request failed with status code ${response.statusCode}" }
            null
        }
    }
}
