/*
 * Turns a validity window into a ladder of timed checks and reports the furthest stage reached.
 * The final exceeded check at validTo comes first, then one warning per lead time, so the dates
 * run from latest to earliest. check exits early before the earliest date and rearms every stage
 * on a Resume event. Otherwise it returns the first elapsed stage and flags that stage and all
 * earlier-dated stages as fired.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.supervisor.DateTimeCheck
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

class MaxTravelTimeRule(
    validFrom: DateTime,
    validTo: DateTime,
    maxTravelTimeWarnings: List<Int> = listOf(10, 20, 30)
) : Rule {
    private val checks: List<DateTimeCheck>

    init {
        // The window length is divided by 60 and truncated; a difference of 5400 gives 90, which
        // every notification reports.
        val maxTravelTime = ((validTo - validFrom) / 60).toInt()

        checks = mutableListOf(
            DateTimeCheck(
                validTo,
                Rule.Result(
                    Notification.create(
                        code = NotificationCode.MaxTravelTimeExceeded,
                        stopNotification = true,
                        maxTravelTime = maxTravelTime
                    ),
                    CheckOutRequest.Payload.CheckOutType.BeOutMaxTravelTime
                )
            )
        ).apply {
            // Sorted ascending, so index 0 is the shortest lead time and lies closest to validTo.
            // The defaults 10, 20 and 30 give checks at validTo minus 600, 1200 and 1800, and only
            // the first is the last warning.
            addAll(
                maxTravelTimeWarnings.sorted()
                    .mapIndexed { idx, time ->
                        DateTimeCheck(
                            validTo - time * 60,
                            Rule.Result(
                                Notification.create(
                                    code = if (idx == 0) NotificationCode.MaxTravelTimeExceededLastWarning else NotificationCode.MaxTravelTimeExceededWarning,
                                    stopNotification = false,
                                    maxTravelTime = maxTravelTime,
                                    timeUntilMaxTravelTimeExceeded = time
                                ),
                                CheckOutRequest.Payload.CheckOutType.BeOutMaxTravelTime
                            )
                        )
                    })
        }
    }


    override fun check(now: DateTime, event: Event?): Rule.Result? {
        // checks.last() holds the earliest date. The final check keeps the list non-empty, so with
        // no warnings this date is validTo.
        if (now < checks.last().dateTime) {
            return null
        }

        // A Resume clears every fired flag and yields no result on this call, even when a stage is
        // due.
        if (event?.action == Event.Action.Resume) {
            checks.forEach { it.hasFired = false }
        } else {
            for (i in checks.indices) {
                if (checks[i].isElapsed(now)) {
                    for (j in i until checks.size) {
                        checks[j].hasFired = true
                    }
                    return checks[i].result
                }
            }
        }

        return null
    }
}
