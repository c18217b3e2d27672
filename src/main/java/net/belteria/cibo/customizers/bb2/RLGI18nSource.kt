/*
 * Puts one more layer of overrides on top of BB2I18nSource, which itself builds on the defaults.
 * It copies a fresh BB2I18nSource's language map and replaces only the UnknownError and
 * UserBlocked texts for "de" and "en". Every other entry stays exactly as BB2I18nSource produced
 * it.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.i18n.Keys

class RLGI18nSource : I18nSource {

    override val translations: Map<String, Map<String, String>>

    init {
        // Each construction builds a new BB2I18nSource, which in turn builds I18nDefaultImpl, so
        // the whole chain runs again for every instance.
        val tmpTranslation = BB2I18nSource().translations.toMutableMap()
        // The inner map is copied before putAll, so the BB2 instance's map is untouched. The two
        // keys here overwrite BB2's texts for the same keys.
        tmpTranslation["de"] = tmpTranslation["de"].orEmpty().toMutableMap().apply {
            putAll(mapOf(
                Keys.error(ErrorCode.UnknownError) to "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter help@fare-desk.example oder 0800 9 87 65 43 (kostenlos aus allen deutschen Netzen).",
                Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter help@fare-desk.example oder 0800 9 87 65 43 (kostenlos aus allen deutschen Netzen)."
            ))
        }
        tmpTranslation["en"] = tmpTranslation["en"].orEmpty().toMutableMap().apply {
            putAll(mapOf(
                Keys.error(ErrorCode.UnknownError) to "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, please contact support at help@fare-desk.example or 0800 9 87 65 43 (free from all German networks).",
                Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at help@fare-desk.example or 0800 9 87 65 43 (free from all German networks)."
            ))
        }
        translations = tmpTranslation
    }
}
