/*
 * Derives the translation table from a fresh BB2I18nSource and, for de and en only, replaces or
 * adds the UnknownError and UserBlocked error texts with versions naming this variant's support
 * contact, so every other key and locale falls through to the base.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.i18n.Keys

class VKUI18nSource : I18nSource {
    override val translations: Map<String, Map<String, String>>

    init {
        // The base is built and read once here, and the val is fixed after init; copying the outer
        // map leaves the base's own table unmodified.
        translations = BB2I18nSource().translations.toMutableMap().apply {
            this["de"] = (this["de"] ?: emptyMap()).toMutableMap().apply {
                putAll(
                    mapOf(
                        Keys.error(ErrorCode.UnknownError) to "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter service@operator-b.example oder 0800 1 23 45 67 (kostenlos aus allen deutschen Netzen).",
                        Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter service@operator-b.example oder 0800 1 23 45 67 (kostenlos aus allen deutschen Netzen).",
                    )
                )
            }
            // The en map, or an empty one if absent, is copied before the two overrides go in,
            // independent of the de block above.
            this["en"] = (this["en"] ?: emptyMap()).toMutableMap().apply {
                putAll(
                    mapOf(
                        Keys.error(ErrorCode.UnknownError) to "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, please contact support at service@operator-b.example or 0800 1 23 45 67 (free from all German networks).",
                        Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at service@operator-b.example or 0800 1 23 45 67 (free from all German networks).",
                    )
                )
            }
        }
    }
}
