/*
 * Builds timed warning checks for a stop stay. Each duration becomes a check due that many minutes
 * after now, with a non-stopping MaxStopStayDurationExceededWarning that reports the duration and
 * checkout type BeOutMaxStopStayPeriod.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.supervisor.DateTimeCheck
import net.belteria.common.util.DateTime

internal class MaxStopStayDurationSuggestionRule(
    durations: List<Int> = listOf(30, 40, 50, 60) // minutes
) : MaxStopStayDurationRule(durations) {

    /**
     * Checks are ordered latest first. With the defaults they fall due at now plus 60, 50, 40 and
     * 30 minutes, each value multiplied by 60 for the DateTime offset.
     */
    override fun createChecks(now: DateTime) =
        durations.sortedDescending()
            .map { time ->
                DateTimeCheck(
                    now + time * 60,
                    Rule.Result(
                        Notification.create(
                            code = NotificationCode.MaxStopStayDurationExceededWarning,
                            stopNotification = false,
                            maxStopStayDuration = time
                        ),
                        CheckOutRequest.Payload.CheckOutType.BeOutMaxStopStayPeriod
                    )
                )
            }
}
