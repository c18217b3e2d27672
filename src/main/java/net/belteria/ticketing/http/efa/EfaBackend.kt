package net.belteria.ticketing.http.efa

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict

/**
 * Where the EFA server is, e.g. {"url": "https://host/efa"}.
 */
@Serializable
data class EfaBackend(val url: String) {
    companion object {
        fun fromJson(json: String): EfaBackend? = runCatching { jsonNonstrict.decodeFromString(serializer(), json) }.getOrNull()
    }
}
