/*
 * Reuses the exit-vehicle detection but fires an assisted suggestion offering continue and
 * check-out actions instead of a be-out, and answers the user's choice on that suggestion.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.cibo.util.toStop

internal class ExitVehicleBeOutSuggestionRule : ExitVehicleBeOutRule() {
    override fun result(): Rule.Result {
        return Rule.Result(Notification.create(NotificationCode.ExitVehicleNoTransitStationSuggestion,false,null,0,0,listOf(Notification.Action.continueJourney,Notification.Action.checkOut)),
            CheckOutType.AssistExitVehicleNoTransitStation,null,null,false,false)
    }

    override fun handleNotificationAction(notificationCode: Int,actionCode: Int): Rule.Result? {
        if(notificationCode != NotificationCode.ExitVehicleNoTransitStationSuggestion.code) {
            return null
        }

        // Only check-out produces a CheckOutStarted notification, carrying the first stop of the
        // last stop event or null; any other action yields a result without a notification.
        val notification = if(actionCode == Notification.Action.checkOut.code) {
            val code = NotificationCode.CheckOutStarted
            val stop = lastStopUpdate?.stopInfo?.firstOrNull()?.toStop()
            Notification.create(code,true, stop,0,0,null)
        } else {
            null
        }

        // The fifth flag is true only for continueJourney, and the sixth is always true for an
        // answered suggestion.
        return Rule.Result(notification,
            CheckOutType.AssistExitVehicleNoTransitStation,null,null,actionCode == Notification.Action.continueJourney.code,true)
    }

}
