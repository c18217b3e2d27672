/*
 * Checks stop and check-in events against the configured area of validity. An event whose first
 * stop is allowed is remembered, and stops in the ignored area pass silently. Any other stop
 * yields a stopping LeftValidTrafficNetwork result that names the first stop of the last allowed
 * event.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class ValidTrafficNetworkRule constructor(
    private val areaOfValidity: Configuration.AreaOfValidity,
    private val ignoredValidity: Configuration.AreaOfValidity? = null
) : Rule {

    private var lastStopFound: Event? = null

    override fun check(now: DateTime, event: Event?): Rule.Result? {

        // A null event also returns here, since its action is null.
        if (event?.action != Event.Action.StopFound && event?.action != Event.Action.CheckIn) return null

        val stop = event?.stopInfo?.firstOrNull() ?: return null

        if (areaOfValidity.isAllowed(stop)) {
            lastStopFound = event
            return null
        } else if (ignoredValidity != null && ignoredValidity.isAllowed(stop)) {
            // Stops in the ignored area neither raise an alert nor replace the remembered event.
            return null
        }

        // checkOutStop stays null if no allowed stop has been seen yet.
        return Rule.Result(
            Notification.create(
                NotificationCode.LeftValidTrafficNetwork,
                stopNotification = true
            ),
            CheckOutRequest.Payload.CheckOutType.BeOutLeftValidTrafficNetwork,
            lastStopFound?.stopInfo?.firstOrNull()
        )
    }
}
