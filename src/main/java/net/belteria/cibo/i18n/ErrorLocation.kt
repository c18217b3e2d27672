package net.belteria.cibo.i18n

/**
 * Where an error happened; a source may hold its own text for a code at a location.
 */
enum class ErrorLocation {
    CheckIn,
    CheckOut
}
