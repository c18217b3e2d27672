/*
 * Runs LeftStationITRule underneath and turns any result it returns into a single assisted
 * suggestion with continue and check-out actions, answering only that suggestion's notification.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

internal class LeftStationITSuggestionRule : Rule {

    private val mainRule = LeftStationITRule()
    private val beOutSuggestion =
        Rule.Result(
            Notification.create(NotificationCode.StoppedUsingPublicTransportSuggestion,
                false, null, 0, 0, listOf(Notification.Action.continueJourney, Notification.Action.checkOut)),
            CheckOutType.AssistLeftStationOnFoot, null, null, false, false
        )

    override fun check(now: DateTime, event: Event?): Rule.Result? {

        // Cancelling the inner rule at once drops its be-out deadline and speed recording, so no
        // be-out follows and nothing more comes until another StopLost.
        return (mainRule.check(now, event) ?: return null).let {
            mainRule.cancelBeOut()
            beOutSuggestion
        }
    }

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int): Rule.Result? {
        if (notificationCode != NotificationCode.StoppedUsingPublicTransportSuggestion.code) {
            return null
        }

        // Check-out starts with no stop because this rule keeps none, and the answer is never
        // passed on to the inner rule.
        val notification = if (actionCode == Notification.Action.checkOut.code) {
            Notification.create(NotificationCode.CheckOutStarted, true, null, 0, 0, null)
        } else {
            null
        }

        return Rule.Result(
            notification, CheckOutType.AssistLeftStationOnFoot,
            null, null, actionCode == Notification.Action.continueJourney.code, true
        )
    }
}
