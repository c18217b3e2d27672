/*
 * Derives the translation table from I18nDefaultImpl's translations and, for the de and en locales
 * only, layers on seven entries each: error texts for mock-location detection, for an invalid
 * traffic network in general and at check-in and check-out, for unknown errors and for blocked
 * users, plus a notification text for leaving the valid traffic network. The base instance is
 * created and read once during construction, the resulting table is fixed after init, and locales
 * other than de and en come from the base untouched.
 */
package net.belteria.cibo.customizers.nt2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.i18n.Keys

class NT2I18nSource : I18nSource {
    /**
     * Assigned exactly once in init; outer keys are locale codes, inner maps go from Keys-built
     * keys to display text.
     */
    override val translations: Map<String, Map<String, String>>

    init {
        // Only the outer map is copied here, so locales not overwritten below still share their
        // inner map instances with the fresh I18nDefaultImpl.
        translations = I18nDefaultImpl().translations.toMutableMap().apply {
            // An absent de entry yields an empty copy, leaving the locale with just the seven
            // texts added here; a present one is copied before changes, so the base map stays
            // unmodified.
            this["de"] = (this["de"] ?: emptyMap()).toMutableMap().apply {
                // putAll overwrites base values for matching keys and adds the rest, so a base
                // UnknownError text is replaced rather than kept. mapOf keeps the last pair for a
                // repeated key, so the three InvalidTrafficNetwork texts stay separate only as far
                // as Keys.error with an ErrorLocation yields keys distinct from the plain one.
                putAll(
                    mapOf(
                        Keys.error(ErrorCode.DetectedMockLocation) to
                                "Es wird versucht, die GPS Position mittels Drittsoftware zu manipulieren. Dies ist aufgrund der Nutzungsbedingungen nicht gestattet.\n\nBitte wenden Sie sich bei Problemen an den Support. Telefon: 0800 12345678 E-Mail: support@shop-c.example",
                        Keys.error(ErrorCode.InvalidTrafficNetwork) to
                                "Die ausgewählte Haltestelle liegt außerhalb des VRR-Tarifgebietes.",
                        Keys.error(
                            ErrorCode.InvalidTrafficNetwork,
                            ErrorLocation.CheckIn
                        ) to
                                "Die ausgewählte Haltestelle liegt außerhalb des VRR-Tarifgebietes. Ein Check-in Prozess ist daher nicht möglich.",
                        Keys.error(
                            ErrorCode.InvalidTrafficNetwork,
                            ErrorLocation.CheckOut
                        ) to
                                "Die ausgewählte Haltestelle liegt außerhalb des VRR-Tarifgebietes. Ein Check-out Prozess ist daher nicht möglich.",
                        Keys.error(ErrorCode.UnknownError) to
                                "Ihre Anfrage kann gerade nicht verarbeitet werden. Bitte versuchen Sie es zu einem späteren Zeitpunkt noch einmal oder wenden Sie sich an unseren Support unter Tel. 0800 12345678 oder E-Mail: support@shop-c.example.",
                        Keys.error(ErrorCode.UserBlocked) to
                                "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter Tel. 0800 12345678 oder E-Mail: support@shop-c.example.",
                        Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "Sie haben das Tarifgebiet des VRR verlassen. Sie haben kein gültiges Ticket mehr für diese Fahrt.",
                    )
                )
            }
            // Same pattern as de; nothing links the two blocks, so a key added to one locale must
            // be added to the other by hand.
            this["en"] = (this["en"] ?: emptyMap()).toMutableMap().apply {
                // Carries the same seven keys as the de block, so a lookup for any of them finds
                // an English override too.
                putAll(
                    mapOf(
                        Keys.error(ErrorCode.DetectedMockLocation) to
                                "An attempt is being made to manipulate the GPS location using third-party software. This is not allowed due to the terms of use.\n\nPlease contact support in case of problems. Phone: 0800 12345678 Email: support@shop-c.example",
                        Keys.error(ErrorCode.InvalidTrafficNetwork) to
                                "The selected stop is outside the VRR tariff area.",
                        Keys.error(
                            ErrorCode.InvalidTrafficNetwork,
                            ErrorLocation.CheckIn
                        ) to
                                "The selected stop is outside the VRR tariff area. Therefore, a check-in process is not possible.",
                        Keys.error(
                            ErrorCode.InvalidTrafficNetwork,
                            ErrorLocation.CheckOut
                        ) to
                                "The selected stop is outside the VRR fare area. Therefore, a check-out process is not possible.",
                        Keys.error(ErrorCode.UnknownError) to
                                "Your request cannot be processed right now. Please try again at a later time or contact our support at phone 0800 12345678 or email: support@shop-c.example.",
                        Keys.error(ErrorCode.UserBlocked) to
                                "You are blocked in TicketShop. Please contact support at tel. 0800 12345678 or email: support@shop-c.example.",
                        Keys.notification(NotificationCode.LeftValidTrafficNetwork) to "You have left the VRR fare area. You no longer have a valid ticket for this trip.",
                    )
                )
            }
        }
    }
}
