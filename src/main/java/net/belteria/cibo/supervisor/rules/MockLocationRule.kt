/*
 * Detects spoofed positions. A location update whose location is marked as a mock location yields
 * a stopping DetectedMockLocation notification with checkout type BeOutFakeGPS. A null event, any
 * other event or a missing location gives null, and the rule keeps no state.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class MockLocationRule : Rule {

    override fun check(now: DateTime, event: Event?): Rule.Result? {
        if (event == null || event.action != Event.Action.LocationUpdate) return null
        if (event.location?.isMockLocation == true) {
            return Rule.Result(
                Notification.create(
                    code = NotificationCode.DetectedMockLocation,
                    stopNotification = true
                ),
                CheckOutRequest.Payload.CheckOutType.BeOutFakeGPS
            )
        }

        return null
    }
}
