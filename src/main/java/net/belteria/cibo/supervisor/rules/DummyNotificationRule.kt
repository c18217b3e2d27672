/*
 * Only in debug builds, check hands back a remind-to-check-out notification with continue and
 * check-out actions each time at least 20.0 has passed since the stored stamp, measured by
 * DateTime.minus; outside debug it always returns null.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.cibo.util.isDebug
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

internal class DummyNotificationRule : Rule {
    var lastTimeStamp:DateTime? = null

    override fun check(now: DateTime, event: Event?): Rule.Result? {
        if(!isDebug()) {
            return null
        }
        // The first call only stores now; after that, e.g. stamp 100 and now 121 fires and moves
        // the stamp to 121.
        lastTimeStamp?.let{ timeStamp ->
            if(now.minus(timeStamp) >= 20.0){
                lastTimeStamp = now
                return Rule.Result(Notification.create(NotificationCode.RemindToCheckOut,false, null,0,0,listOf(Notification.Action.continueJourney, Notification.Action.checkOut)),CheckOutType.AssistRemindToCheckOut,null,null,false,false)

            }
        } ?: run {
            lastTimeStamp = now
        }
        return null
    }
}
