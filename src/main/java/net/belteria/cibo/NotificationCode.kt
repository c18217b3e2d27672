package net.belteria.cibo

import net.belteria.common.util.concurrent.freeze

/**
 * Notification stores and serializes these integers, so renumbering an entry changes how existing
 * JSON maps back through fromCode.
 */
enum class NotificationCode(val code: Int) {
    MaxTravelTimeExceeded(1),
    MaxTravelTimeExceededWarning(2),
    MaxTravelTimeExceededLastWarning(3),
    LeftValidTrafficNetwork(4),
    MissingLocationPermission(5),
    DetectedMockLocation(6),
    MaxStopStayDurationExceeded(7),
    MaxStopStayDurationExceededWarning(8),
    MaxStopStayDurationExceededLastWarning(9),
    RemindToCheckOut(10),

    /**
     * The user exits a vehicle at a "non" transit stop geo location.
     * Example: A parked car next to the highway.
     */
    ExitVehicleNoTransitStationBeOut(11),

    /**
     * The user exits a vehicle at a "non" transit stop geo location.
     * Example: A parked car next to the highway.
     */
    ExitVehicleNoTransitStationSuggestion(12),

    /**
     * The notification supposed to be used when it's been long since PT&WALK segment started.
     */
    StoppedUsingPublicTransportBeOut(13),

    /**
     * The notification supposed to be used when it's been long since PT&WALK segment started.
     */
    StoppedUsingPublicTransportWarning(14),

    /**
     * The notification supposed to be used when it's been long since PT&WALK segment started.
     */
    StoppedUsingPublicTransportSuggestion(15),

    CheckOutStarted(16),
    ;

    init {
        this.freeze()
    }

    companion object {
        /**
         * Returns null for an unknown code. If two entries shared a number, the first declared one
         * would win.
         */
        fun fromCode(code: Int): NotificationCode? = NotificationCode.values().find { it.code == code }
    }
}
