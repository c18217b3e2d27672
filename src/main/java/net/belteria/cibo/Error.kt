/*
 * Holds an error as a numeric code and message, can nest an inner error, and encodes itself as
 * JSON.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.common.util.concurrent.freeze

@Serializable
data class Error(val code : Int, val message : String, val inner: Error? = null) {

    init { this.freeze() }

    /**
     * Takes the message text from I18n, looked up by the code and optional location.
     */
    constructor(code : ErrorCode, location: ErrorLocation? = null, inner: Error? = null)
        : this(code.code, I18n[code, location], inner)

    fun toJson() : String =  json.encodeToString(serializer(), this)
}
