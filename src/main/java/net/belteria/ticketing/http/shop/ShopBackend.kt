package net.belteria.ticketing.http.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict

/**
 * Where the shop server is, e.g. {"url": "https://host/shop"}.
 */
@Serializable
data class ShopBackend(val url: String) {
    companion object {
        fun fromJson(json: String): ShopBackend? = runCatching { jsonNonstrict.decodeFromString(serializer(), json) }.getOrNull()
    }
}
