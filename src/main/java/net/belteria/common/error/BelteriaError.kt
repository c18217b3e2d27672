package net.belteria.common.error

/**
 * The outcome of a call: code 0 is success, any other code (e.g. an HTTP status) a failure.
 */
data class BelteriaError(val code: Int = 0, val message: String? = null) {

    val isSuccess get() = code == 0

    companion object {
        val success = BelteriaError()
    }
}
