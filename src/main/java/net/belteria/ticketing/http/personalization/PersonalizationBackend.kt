/*
 * Holds the personalization server's base URL, which TicketManager extends with "/products/";
 * fromJson answers null instead of throwing on unreadable JSON.
 */
package net.belteria.ticketing.http.personalization

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict

/**
 * Where the personalization server is, e.g. {"url": "https://host/personalization"}.
 */
@Serializable
data class PersonalizationBackend(val url: String) {
    companion object {
        fun fromJson(json: String): PersonalizationBackend? = runCatching { jsonNonstrict.decodeFromString(serializer(), json) }.getOrNull()
    }
}
