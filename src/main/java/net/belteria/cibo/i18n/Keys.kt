/*
 * Builds string keys for localized text: fixed keys for the notification service and its actions,
 * placeholder tokens for durations and stops, and keys derived from the names of notification and
 * error codes.
 */
package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode

object Keys {
    object Notification {
        object Service {
            const val started = "Notification.Service.Started"
            const val checkedIn = "Notification.Service.CheckedIn"
        }

        object Action {
            const val continueJourney = "Notification.Action.Continue"
            const val checkOut = "Notification.Action.CheckOut"
        }
    }

    const val currentDurationKey = "%CurrentDuration%"
    const val maxDurationKey = "%MaxDuration%"
    const val remainingDurationKey = "%RemainingDuration%"
    const val stopKey = "%Stop%"

    fun notification(code: NotificationCode): String {
        return "Notification_${code.name}"
    }

    /**
     * Without a location the key is Error_ plus the code name; with one, the location name follows
     * after another underscore.
     */
    fun error(code: ErrorCode, location: ErrorLocation? = null): String {
        return when (location) {
            null -> "Error_${code.name}"
            else -> "Error_${code.name}_${location.name}"
        }
    }

}
