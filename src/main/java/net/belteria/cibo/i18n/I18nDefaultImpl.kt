/*
 * Supplies the built-in German and English texts. A single table pairs each key, built by the Keys
 * helpers, with a German and an English string. The class splits that table into the per-language
 * maps that I18n picks from by device language. Error texts may be tied to an ErrorLocation, so
 * I18n can show a check-in or check-out wording before trying the plain one. Notification texts
 * contain markers for the stop and durations, and I18n replaces its Keys placeholders in them.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode

/**
 * The default German and English texts.
 */
class I18nDefaultImpl : I18nSource {
    /**
     * Both maps come from the same table, so every key exists in German and in English alike, and
     * neither language lacks a text the other has. Any device language other than German reads the
     * "en" map. I18n consults only its current source, so a source set in place of this one does
     * not fall back to these texts. For any key that source lacks, errors and notifications show
     * the code's enum name. The maps are built once per instance, while the table is shared by all
     * instances.
     */
    override val translations: Map<String, Map<String, String>> = texts.let { t ->
        mapOf("de" to t.mapValues { it.value.first }, "en" to t.mapValues { it.value.second })
    }
}

/**
 * Builds one error entry keyed by Keys.error(code, location). When I18n is asked with a location,
 * it tries that key first, then Keys.error(code), then the code's name. So for
 * InvalidTrafficNetwork in English, CheckIn gives "... Check-in is not possible." and CheckOut
 * gives "... Check-out is not possible.". The located entries are reached only through a lookup
 * with that exact location.
 */
private fun e(code: ErrorCode, de: String, en: String, location: ErrorLocation? = null) =
    Keys.error(code, location) to (de to en)

/**
 * Builds one notification entry keyed by Keys.notification(code). I18n's notification lookup falls
 * back to the code's name if the key is missing. It then replaces the stop key with the stop's
 * name, or an empty string when there is no stop. The max and current duration keys get the minute
 * values, and the remaining key gets maxDuration minus currentDuration. Finally the result is
 * trimmed. For example, maxDuration 90 and currentDuration 75 give a remaining value of 15, and
 * with no stop the trim drops any space left at either end.
 */
private fun n(code: NotificationCode, de: String, en: String) = Keys.notification(code) to (de to en)

/**
 * Each value is one pair, German first and English second. The first four entries use ready-made
 * Keys.Notification keys instead of e or n. If two entries build the same key, mapOf keeps the
 * later one, so the located error entries must yield keys distinct from each other and from the
 * plain one. Codes not listed here show their enum names. Some texts are shared, e.g.
 * MissingLocationPermission has the same wording as an error and as a notification.
 */
private val texts: Map<String, Pair<String, String>> = mapOf(
    Keys.Notification.Service.started to ("Bereit zum Einchecken." to "Ready to check in."),
    Keys.Notification.Service.checkedIn to
            ("Eingecheckt in -from- am -date- um -time- Uhr." to "Checked in at -from- on -date- at -time-."),
    Keys.Notification.Action.continueJourney to ("Weiterfahren" to "Continue"),
    Keys.Notification.Action.checkOut to ("Auschecken" to "Check out"),

    e(ErrorCode.UnknownError, "Ein unbekannter Fehler ist aufgetreten.", "An unknown error occurred."),
    e(ErrorCode.InternalError, "Ein interner Fehler ist aufgetreten.", "An internal error occurred."),
    e(ErrorCode.MissingLocationPermission, "Die Standortberechtigung fehlt.", "Location permission is missing."),
    e(ErrorCode.NoInternetConnection, "Keine Internetverbindung.", "No internet connection."),
    e(ErrorCode.RequestTimeOut, "Die Anfrage hat zu lange gedauert.", "The request timed out."),
    e(ErrorCode.UserNotLoggedIn, "Sie sind nicht angemeldet.", "You are not logged in."),
    e(ErrorCode.CouldNotGetCurrentPosition, "Ihr Standort ist nicht bekannt.", "Could not get your current position."),
    e(ErrorCode.NoStopsNearby, "Keine Haltestelle in Ihrer Nähe.", "No stop nearby."),
    e(ErrorCode.InvalidTrafficNetwork, "Die Haltestelle liegt außerhalb des Tarifgebiets.",
        "The stop is outside the fare area."),
    e(ErrorCode.InvalidTrafficNetwork, "Die Haltestelle liegt außerhalb des Tarifgebiets. Check-in nicht möglich.",
        "The stop is outside the fare area. Check-in is not possible.", ErrorLocation.CheckIn),
    e(ErrorCode.InvalidTrafficNetwork, "Die Haltestelle liegt außerhalb des Tarifgebiets. Check-out nicht möglich.",
        "The stop is outside the fare area. Check-out is not possible.", ErrorLocation.CheckOut),
    e(ErrorCode.Unauthorized, "Keine Berechtigung.", "Unauthorized."),
    e(ErrorCode.AccessTokenExpired, "Ihre Anmeldung ist abgelaufen.", "Your login has expired."),
    e(ErrorCode.LocationServicesDisabled, "Die Ortung ist ausgeschaltet.", "Location services are disabled."),
    e(ErrorCode.DetectedMockLocation, "Ein vorgetäuschter Standort wurde erkannt.", "A mock location was detected."),
    e(ErrorCode.InvalidResponse, "Ungültige Antwort vom Server.", "Invalid response from the server."),
    e(ErrorCode.NonMatchingProfileIdForActiveCheckIn, "Der Check-in gehört zu einem anderen Profil.",
        "The active check-in belongs to another profile."),
    e(ErrorCode.RequestFailed, "Die Anfrage ist fehlgeschlagen.", "The request failed."),
    e(ErrorCode.ReducedAccuracyLocations, "Der Standort ist zu ungenau.", "The location is not precise enough."),
    e(ErrorCode.StopNotMatchingCoordinate, "Die Haltestelle passt nicht zu Ihrem Standort.",
        "The stop does not match your position."),
    e(ErrorCode.UserNotAuthenticated, "Sie sind nicht angemeldet.", "You are not authenticated."),
    e(ErrorCode.UserProfileNotAuthenticated, "Ihr Profil ist nicht angemeldet.", "Your profile is not authenticated."),
    e(ErrorCode.NoAdultAvailableCode, "Kein Erwachsener im Profil.", "No adult in the profile."),
    e(ErrorCode.ActiveCheckIn, "Sie sind bereits eingecheckt.", "You are already checked in."),
    e(ErrorCode.ActiveCheckInWithoutConfirmation, "Ein Check-in wartet auf Bestätigung.",
        "A check-in awaits confirmation."),
    e(ErrorCode.CheckInAlreadyConfirmed, "Der Check-in ist bereits bestätigt.", "The check-in is already confirmed."),
    e(ErrorCode.NoCheckInConfirmed, "Kein bestätigter Check-in.", "No confirmed check-in."),
    e(ErrorCode.TripIdNotAvailable, "Die Fahrt-ID fehlt.", "The trip id is not available."),
    e(ErrorCode.TripNotAvailable, "Die Fahrt ist nicht verfügbar.", "The trip is not available."),
    e(ErrorCode.PointNotAvailable, "Der Ort ist nicht verfügbar.", "The point is not available."),
    e(ErrorCode.TicketNotGenerated, "Das Ticket wurde nicht erzeugt.", "The ticket was not generated."),
    e(ErrorCode.PaymentNotPossible, "Die Zahlung ist nicht möglich.", "Payment is not possible."),
    e(ErrorCode.TicketNotAvailable, "Das Ticket ist nicht verfügbar.", "The ticket is not available."),
    e(ErrorCode.TicketOrderNotAvailable, "Die Bestellung ist nicht verfügbar.", "The ticket order is not available."),
    e(ErrorCode.PriceCalculation, "Der Preis konnte nicht berechnet werden.", "The price could not be calculated."),
    e(ErrorCode.NoPaymentProviderAvailable, "Kein Zahlungsanbieter verfügbar.", "No payment provider available."),
    e(ErrorCode.CheckOutAlreadyAvailable, "Sie sind bereits ausgecheckt.", "You are already checked out."),
    e(ErrorCode.NoActiveCheckIn, "Kein aktiver Check-in.", "No active check-in."),
    e(ErrorCode.NoMyTicketsAvailable, "Keine Tickets vorhanden.", "No tickets available."),
    e(ErrorCode.NoOrderWindowAvailable, "Kein Abrechnungszeitraum vorhanden.", "No order window available."),
    e(ErrorCode.UserBlocked, "Ihr Konto ist gesperrt.", "Your account is blocked."),
    e(ErrorCode.NoPaymentProviderAvailableForUser, "Für Sie ist kein Zahlungsanbieter verfügbar.",
        "No payment provider is available for you."),
    e(ErrorCode.RegistrationIncomplete, "Die Registrierung ist unvollständig.", "Your registration is incomplete."),
    e(ErrorCode.UserDataOrganizationNameNotAvailable, "Der Name der Organisation fehlt.",
        "The organization name is not available."),

    n(NotificationCode.MaxTravelTimeExceeded, "Die maximale Fahrzeit von %MaxDuration% Minuten ist erreicht.",
        "The maximum travel time of %MaxDuration% minutes is reached."),
    n(NotificationCode.MaxTravelTimeExceededWarning, "Noch %RemainingDuration% Minuten bis zur maximalen Fahrzeit.",
        "%RemainingDuration% minutes left until the maximum travel time."),
    n(NotificationCode.MaxTravelTimeExceededLastWarning,
        "Letzte Warnung: noch %RemainingDuration% Minuten bis zur maximalen Fahrzeit.",
        "Last warning: %RemainingDuration% minutes left until the maximum travel time."),
    n(NotificationCode.LeftValidTrafficNetwork, "Sie haben das Tarifgebiet verlassen.", "You have left the fare area."),
    n(NotificationCode.MissingLocationPermission, "Die Standortberechtigung fehlt.", "Location permission is missing."),
    n(NotificationCode.DetectedMockLocation, "Ein vorgetäuschter Standort wurde erkannt.",
        "A mock location was detected."),
    n(NotificationCode.MaxStopStayDurationExceeded, "Sie waren %CurrentDuration% Minuten an einer Haltestelle.",
        "You stayed at a stop for %CurrentDuration% minutes."),
    n(NotificationCode.MaxStopStayDurationExceededWarning,
        "Sie sind seit %CurrentDuration% Minuten an einer Haltestelle.",
        "You have been at a stop for %CurrentDuration% minutes."),
    n(NotificationCode.MaxStopStayDurationExceededLastWarning,
        "Letzte Warnung: in %RemainingDuration% Minuten werden Sie ausgecheckt.",
        "Last warning: you will be checked out in %RemainingDuration% minutes."),
    n(NotificationCode.RemindToCheckOut, "Sind Sie noch unterwegs? Denken Sie ans Auschecken.",
        "Still travelling? Remember to check out."),
    n(NotificationCode.ExitVehicleNoTransitStationBeOut, "Sie haben das Fahrzeug abseits einer Haltestelle verlassen.",
        "You left the vehicle away from a stop."),
    n(NotificationCode.ExitVehicleNoTransitStationSuggestion, "Haben Sie das Fahrzeug verlassen?",
        "Have you left the vehicle?"),
    n(NotificationCode.StoppedUsingPublicTransportBeOut, "Sie fahren nicht mehr mit Bus und Bahn.",
        "You no longer use public transport."),
    n(NotificationCode.StoppedUsingPublicTransportWarning, "Fahren Sie noch mit Bus und Bahn? Bitte checken Sie aus.",
        "Still on public transport? Please check out."),
    n(NotificationCode.StoppedUsingPublicTransportSuggestion, "Fahren Sie noch mit Bus und Bahn?",
        "Are you still on public transport?"),
    n(NotificationCode.CheckOutStarted, "Sie werden ausgecheckt. %Stop%", "Checking you out. %Stop%")
)
