package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.common.util.concurrent.freeze

/**
 * A Ticket contains the ticket information as well as the QR code
 *
 * @property qrCode QR Code of the ticket, if any.
 * @property tripId Transaction ID of the trip.
 * @property validFrom Start date of validity of the tariff.
 * @property validTo End date of validity of the tariff.
 * @property holder Name of the holder.
 * @property dob Date of birth of the holder.
 * @property gender Gender of the holder, empty if unknown.
 * @property tariffScopeArea Text, representing the area within the tariff is valid.
 * @property tariffScope List of all individual services included in the tariff.
 */
@Serializable
data class Ticket internal constructor(
    val qrCode: String?,
    val tripId: String,
    val validFrom: String,
    val validTo: String,
    val holder: String,
    val dob: String,
    val gender: String,
    val tariffScopeArea: String,
    val tariffScope: List<String>,
) {
    init {
        freeze()
    }

    /**
     * Returns the Ticket data as a JSON-String
     */
    public fun toJson(): String {
        return json.encodeToString(serializer(), this)
    }

    internal fun isValid(serverTimeOffset: Int? = null): Boolean {
        val validToDateTime = ISO8601Formatter.parse(this.validTo)
        // The offset is added to the local time before comparing. A validTo that cannot be parsed
        // counts as valid, and a ticket stops being valid once that time is reached.
        return validToDateTime?.let { it > DateTime().plus(serverTimeOffset ?: 0) } ?: true
    }

    companion object {

        public fun fromJson(str: String): Ticket? {
            // Any failure, such as malformed JSON or a missing field, returns null instead of
            // throwing.
            return try {
                json.decodeFromString(serializer(), str)
            } catch (t: Throwable) {
                null
            }
        }

        internal fun fromCheckInResponse(response: CheckInRequest.Response?): Ticket? {
            if (response == null) {
                return null
            }

            // Every field except gender is required. If any one is absent, there is no ticket, and
            // a missing gender becomes an empty string.
            return if (
                response.qrCode != null &&
                response.tripId != null &&
                response.validFrom != null &&
                response.validTo != null &&
                response.holder != null &&
                response.dob != null &&
                response.tariffScope != null &&
                response.tariffScopeArea != null
            ) {
                Ticket(
                    response.qrCode!!,
                    response.tripId!!,
                    ISO8601Formatter.format(response.validFrom!!),
                    ISO8601Formatter.format(response.validTo!!),
                    response.holder!!,
                    response.dob!!,
                    response.gender ?: "",
                    response.tariffScopeArea!!,
                    response.tariffScope!!
                )
            } else {
                null
            }
        }
    }
}
