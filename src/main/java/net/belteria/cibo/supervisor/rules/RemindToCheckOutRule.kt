/*
 * Reminds the user to check out unless route information is active. The check is first due 1800
 * after construction or after the latest StopFound event, with interval 600. RouteUpdate sets the
 * suppressing flag, while Start and StopFound record the first reported stop.
 * handleNotificationAction attaches that stop when the user chooses to check out.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.supervisor.DateTimeIntervalCheck
import net.belteria.cibo.util.toStop
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class RemindToCheckOutRule(now: DateTime) : Rule {

    /**
     * While true, reminders are withheld even when the check is due. A RouteUpdate whose routeInfo
     * is null resets it to false.
     */
    private var routeInfo = false
    /**
     * Set to null when a Start or StopFound event carries no stop info.
     */
    private var lastStop: Stop? = null
    private var check = createCheck(now)

    override fun check(now: DateTime, event: Event?): Rule.Result? {

        when (event?.action) {
            Event.Action.RouteUpdate -> {
                routeInfo = event.routeInfo ?: false
            }
            Event.Action.Start -> {
                lastStop = event.stopInfo?.firstOrNull()?.toStop()
            }
            Event.Action.StopFound -> {
                lastStop = event.stopInfo?.firstOrNull()?.toStop()
                // A new stop restarts the reminder from this now. Start only records the stop and
                // keeps the existing timer.
                check = createCheck(now)
            }
            else -> {}
        }

        if (!routeInfo && check.isElapsed(now)) {
            return check.result
        }

        return null
    }

    private fun createCheck(now: DateTime): DateTimeIntervalCheck {

        return DateTimeIntervalCheck(
            now + 1800, interval = 600.0,
            result = Rule.Result(
                Notification.create(
                    code = NotificationCode.RemindToCheckOut,
                    stopNotification = false,
                    actions = listOf(Notification.Action.continueJourney, Notification.Action.checkOut)
                ),
                CheckOutRequest.Payload.CheckOutType.AssistRemindToCheckOut
            )
        )
    }

    override fun handleNotificationAction(
        notificationCode: Int,
        actionCode: Int
    ): Rule.Result? {

        // Only RemindToCheckOut replies are handled. checkOut gives a CheckOutStarted notification
        // for lastStop, and continueJourney gives a cancel with no notification. Any other action
        // code gives a user result that is neither.
        if (notificationCode != NotificationCode.RemindToCheckOut.code) return null

        return Rule.Result(
            if (actionCode == Notification.Action.checkOut.code) {
                Notification.create(
                    NotificationCode.CheckOutStarted,
                    stopNotification = true,
                    stop = lastStop
                )
            } else {
                null
            },
            CheckOutRequest.Payload.CheckOutType.AssistRemindToCheckOut,
            isCancel = actionCode == Notification.Action.continueJourney.code,
            isUserAction = true
        )
    }
}
