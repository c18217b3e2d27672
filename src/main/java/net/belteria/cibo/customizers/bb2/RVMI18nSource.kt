/*
 * Builds the translation table by copying BB2I18nSource's translations and overriding two error
 * texts, UnknownError and UserBlocked, in the de and en locales with wording that names this
 * variant's support contact; other locales and keys come from the base unchanged.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.i18n.Keys

class RVMI18nSource : I18nSource {
    override val translations: Map<String, Map<String, String>>

    init {
        // Only the outer map is copied, so locales other than de and en keep the base's inner map
        // objects.
        translations = BB2I18nSource().translations.toMutableMap().apply {
            // An absent de entry starts empty; putAll replaces matching keys, e.g. a base de of 40
            // keys holding UnknownError but not UserBlocked ends with 41.
            this["de"] = (this["de"] ?: emptyMap()).toMutableMap().apply {
                putAll(
                    mapOf(
                        Keys.error(ErrorCode.UnknownError) to "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter service@operator-a.example oder 0800 1 23 45 67 (kostenlos aus allen deutschen Netzen).",
                        Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter service@operator-a.example oder 0800 1 23 45 67 (kostenlos aus allen deutschen Netzen).",
                    )
                )
            }
            this["en"] = (this["en"] ?: emptyMap()).toMutableMap().apply {
                putAll(
                    mapOf(
                        Keys.error(ErrorCode.UnknownError) to "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, please contact support at service@operator-a.example or 0800 1 23 45 67 (free from all German networks).",
                        Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at service@operator-a.example or 0800 1 23 45 67 (free from all German networks).",
                    )
                )
            }
        }
    }
}
