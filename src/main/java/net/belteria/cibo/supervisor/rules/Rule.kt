/*
 * Defines the contract every supervisor rule implements. check takes the current time and an
 * optional tracking event and returns a Result or null. handleNotificationAction defaults to null,
 * so only rules that react to notification actions override it.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

interface Rule {

    data class Result(
        val notification: Notification?,
        val checkOutType: CheckOutRequest.Payload.CheckOutType,
        val checkOutStop: Event.StopInfo? = null,
        val checkOutDateTime: DateTime? = null,
        val isCancel: Boolean = false,
        val isUserAction: Boolean = false
    ) {

        companion object {

            /**
             * Shorthand for a cancel Result that carries no notification, stop or time.
             */
            fun fromCancel(checkOutType: CheckOutRequest.Payload.CheckOutType, isUserAction: Boolean) =
                Result(
                    notification = null, checkOutType = checkOutType, isCancel = true, isUserAction = isUserAction
                )
        }
    }

    fun check(now: DateTime, event: Event?): Result?

    fun handleNotificationAction(notificationCode: Int, actionCode: Int): Result? = null
}
