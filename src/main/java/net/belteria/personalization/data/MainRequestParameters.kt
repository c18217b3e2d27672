package net.belteria.personalization.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import net.belteria.common.util.jsonNonstrict

/**
 * The backend the controller calls ([url], e.g. "https://host/personalization") and the login
 * settings its token requests send.
 */
@Serializable
data class MainRequestParameters(
    val url: String,
    val clientId: String,
    val redirectUri: String = ""
) {
    fun toJson(): String = jsonNonstrict.encodeToString(this)

    companion object {
        /** Null when the text does not hold the parameters. */
        fun fromJson(json: String): MainRequestParameters? =
            runCatching { jsonNonstrict.decodeFromString<MainRequestParameters>(json) }.getOrNull()
    }
}
