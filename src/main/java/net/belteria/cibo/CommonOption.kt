package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.common.util.concurrent.freeze

/**
 * Represents a common option.
 */
@Serializable
public data class CommonOption(
    /**
     * Key of the common option to display.
     */
    val key: String,

    /**
     * Value common option to display.
     */
    val value: String
) {

    /**
     * Every instance is frozen at construction, including ones built by fromJson.
     */
    init {
        this.freeze()
    }

    /**
     * Serialize to JSON string.
     */
    public fun toJson(): String {
        return json.encodeToString(serializer(), this)
    }

    public companion object {

        /**
         * Deserialize from JSON string.
         */
        public fun fromJson(str: String): CommonOption? {
            // Malformed JSON or missing fields yield null instead of an exception.
            return runCatching { json.decodeFromString(serializer(), str) }.getOrNull()
        }
    }
}
