/*
 * Supplies German and English error texts by taking I18nDefaultImpl's translations and overriding
 * a fixed set of error keys for the "de" and "en" languages. The outer map is keyed by language
 * code and each inner map by the strings that Keys.error produces. Everything is built once in
 * init: the outer map is copied, each affected inner map is copied and patched with putAll, and
 * the result becomes translations. Languages other than "de" and "en", and default keys not named
 * here, come through unchanged. RLGI18nSource uses this class as its starting point and patches it
 * the same way.
 */
package net.belteria.cibo.customizers.bb2

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.i18n.I18nSource
import net.belteria.cibo.i18n.Keys

class BB2I18nSource : I18nSource {

    /**
     * This field is read-only through its declared Map type, but it is assigned exactly once in
     * init and holds the working map built there.
     */
    override val translations: Map<String, Map<String, String>>

    init {
        // toMutableMap copies only the outer map. The inner per-language maps are still the
        // default instance's objects until each one is copied below.
        val tmpTranslation = I18nDefaultImpl().translations.toMutableMap()
        // orEmpty gives an empty starting map if the defaults have no "de" entry. Copying with
        // toMutableMap before putAll leaves the default's inner map unmodified, and putAll
        // overwrites any default text under the same key.
        tmpTranslation["de"] = tmpTranslation["de"].orEmpty().toMutableMap().apply {
            // Keys.error called with a location produces a different key from the call without
            // one. InvalidTrafficNetwork, for example, gets a general text plus separate CheckIn
            // and CheckOut texts. NoStopsNearby is given only CheckIn and CheckOut variants here,
            // so its location-less key keeps whatever the defaults hold. There are twenty entries.
            putAll(mapOf(
                Keys.error(ErrorCode.ActiveCheckIn) to "Stopp! Wir haben schon eine gültige Fahrerlaubnis von Ihnen – möglicherweise auf einem anderen Gerät!? Bitte checken Sie dort erst aus, damit Sie hier wieder einchecken können.",
                Keys.error(ErrorCode.DetectedMockLocation) to "Achtung! Es wird versucht, die GPS-Position Ihres Smartphones mittels Drittsoftware zu manipulieren. Das ist - gemäß unserer Nutzungsbedingungen - nicht erlaubt!",
                Keys.error(ErrorCode.InvalidTrafficNetwork) to "Uups! Die ausgewählte Haltestelle liegt leider außerhalb des Wayfarer-Tarifgebietes.",
                Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "Uups! Die ausgewählte Haltestelle liegt leider außerhalb des Wayfarer-Tarifgebietes. Ein Check-in ist damit nicht möglich.",
                Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to "Uups! Die ausgewählte Haltestelle liegt leider außerhalb des Wayfarer-Tarifgebietes. Ein Check-out ist damit nicht möglich.",
                Keys.error(ErrorCode.LocationServicesDisabled) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Wayfarer nutzen zu können.",
                Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Wayfarer nutzen zu können.",
                Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Wayfarer nutzen zu können.",
                Keys.error(ErrorCode.MissingLocationPermission) to "Uups! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um Wayfarer nutzen zu können.",
                Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um einchecken zu können.",
                Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to "Stopp! Bitte aktivieren Sie die Ortungsfunktion Ihres Smartphones, um auschecken zu können.",
                Keys.error(ErrorCode.NoActiveCheckIn) to "Achtung! Diese Fahrt wurde bereits beendet. Wenn Sie Ihre Fahrt fortsetzen möchten, checken Sie bitte erneut ein. Ihre Fahrten werden in der Bestpreisabrechnung zusammengefasst, wenn möglich.",
                Keys.error(ErrorCode.NoInternetConnection) to "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Bitte prüfen Sie Ihre Datenverbindung.",
                Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Ein Check-in ist daher nicht möglich. Bitte prüfen Sie Ihre Datenverbindung.",
                Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to "Uups! Es konnte leider keine Verbindung zum Internet hergestellt werden. Ein Check-out ist daher nicht möglich. Bitte prüfen Sie Ihre Datenverbindung.",
                Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to "Hoppla! Check-in ist nicht möglich, da keine Haltestelle in Ihrer Nähe ist. Gehen Sie bitte zur Haltestelle, an der Sie Ihre Fahrt beginnen möchten.",
                Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to "Hoppla! Es befindet sich keine Haltestelle in Ihrer Nähe. Um auschecken zu können, wählen Sie die nächstgelegene Haltestelle aus.",
                Keys.error(ErrorCode.RegistrationIncomplete) to "Stopp! Die Registrierung ist noch nicht abgeschlossen. Bitte hinterlegen Sie ein Abrechnungskonto.",
                Keys.error(ErrorCode.UnknownError) to "Hoppla! Hier ist leider ein Fehler aufgetreten. Bitte versuchen Sie es erneut. Sollte das Problem dauerhaft bestehen kontaktieren Sie den Support unter support@transit-help.example oder 0800 123 456 7.",
                Keys.error(ErrorCode.UserBlocked) to "Sie sind im TicketShop gesperrt. Bitte kontaktieren Sie den Support unter 0800 123 456 7 oder support@transit-help.example."
            ))
        }
        // This is the same copy-then-overwrite step for "en". It covers the same twenty keys as
        // the German block, so both languages override the same entries. A key added to only one
        // block leaves the other language with its default text for that key.
        tmpTranslation["en"] = tmpTranslation["en"].orEmpty().toMutableMap().apply {
            // The English and German texts do not always match in wording. The general and
            // per-location LocationServicesDisabled texts differ slightly in English but are
            // identical in German.
            putAll(mapOf(
                Keys.error(ErrorCode.ActiveCheckIn) to "Stop! We already have a valid ticket from you - possibly on another device!? Please check out there first so you can check back in here.",
                Keys.error(ErrorCode.DetectedMockLocation) to "Attention! An attempt is being made to manipulate the GPS location of your smartphone using third-party software. This is - according to our terms of use - not allowed!",
                Keys.error(ErrorCode.InvalidTrafficNetwork) to "Oops! Sorry, the selected stop is outside the Wayfarer fare area.",
                Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn) to "Oops! Sorry, the selected stop is outside the Wayfarer fare area. Check-in is thus not possible.",
                Keys.error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut) to "Oops! Sorry, the selected stop is outside the Wayfarer fare area. Check-out is thus not possible.",
                Keys.error(ErrorCode.LocationServicesDisabled) to "Stop! Please enable your smartphone's location feature to use Wayfarer.",
                Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckIn) to "Stop! Please enable the location feature on your smartphone to use Wayfarer.",
                Keys.error(ErrorCode.LocationServicesDisabled, ErrorLocation.CheckOut) to "Stop! Please enable the location feature on your smartphone to use Wayfarer.",
                Keys.error(ErrorCode.MissingLocationPermission) to "Oops! Please enable your smartphone's location feature to use Wayfarer.",
                Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckIn) to "Stop! Please enable the location feature on your smartphone to be able to check in.",
                Keys.error(ErrorCode.MissingLocationPermission, ErrorLocation.CheckOut) to "Stop! Please enable the location feature on your smartphone to be able to check out.",
                Keys.error(ErrorCode.NoActiveCheckIn) to "Attention! This ride has already ended. If you want to continue your ride, please check in again. Your rides will be combined in the best price check-in, if possible.",
                Keys.error(ErrorCode.NoInternetConnection) to "Oops! Sorry, no connection to the Internet could be established. Please check your data connection.",
                Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckIn) to "Oops! Sorry, no connection to the Internet could be established. Therefore, check-in is not possible. Please check your data connection.",
                Keys.error(ErrorCode.NoInternetConnection, ErrorLocation.CheckOut) to "Oops! Sorry, no connection to the Internet could be established. Therefore, check-out is not possible. Please check your data connection.",
                Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckIn) to "Oops! Check-in is not possible because there is no stop near you. Please go to the stop where you want to start your journey.",
                Keys.error(ErrorCode.NoStopsNearby, ErrorLocation.CheckOut) to "Oops! There is no stop near you. To check out, select the nearest stop.",
                Keys.error(ErrorCode.RegistrationIncomplete) to "Stop! Registration is not yet complete. Please deposit a billing account.",
                Keys.error(ErrorCode.UnknownError) to "Oops! Sorry, an error has occurred here. Please try again. If the problem persists, contact support at support@transit-help.example or 0800 123 456 7.",
                Keys.error(ErrorCode.UserBlocked) to "You are blocked in TicketShop. Please contact support at 0800 123 456 7 or support@transit-help.example."
            ))
        }
        // The working map is assigned after both languages are patched, and no further copy is
        // made, so the instance's translations is exactly the map built above.
        translations = tmpTranslation
    }
}
