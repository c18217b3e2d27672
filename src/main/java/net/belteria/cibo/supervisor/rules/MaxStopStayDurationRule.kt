/*
 * Times how long the user stays at one stop: StopFound, Start or Resume builds one dated check per
 * duration in minutes, and StopLost drops them. Every other call, including one without an event,
 * returns the result of the latest-deadline check that reports elapsed.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.cibo.supervisor.DateTimeCheck
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

internal open class MaxStopStayDurationRule(
    protected val durations: List<Int> = listOf(30, 40, 50, 60)
) : Rule {
    private var checks: List<DateTimeCheck> = listOf()


    override fun check(now: DateTime, event: Event?): Rule.Result? {
        when (event?.action) {
            Event.Action.StopFound,
            Event.Action.Start,
            Event.Action.Resume -> {
                checks = createChecks(now)
                return null
            }
            Event.Action.StopLost -> {
                checks = emptyList()
                return null
            }
            else -> {
                // Checks run from longest to shortest, so the last one holds the earliest
                // deadline; until it is due nothing is scanned.
                if (checks.isEmpty() || checks.last().dateTime > now) {
                    return null
                }
                checks.indices.forEach{ index ->
                    val checkTimestamp = checks[index]
                    if (checkTimestamp.isElapsed(now)) {
                        // The returned check and every shorter one are flagged as fired, e.g. at
                        // 45 minutes with the defaults, 60 and 50 are not elapsed, so 40 is
                        // returned and both 40 and 30 are flagged.
                        for (i in index until checks.size) {
                            checks[i].hasFired = true
                        }
                        return checkTimestamp.result
                    }
                }
                return null
            }
        }
    }

    protected open fun createChecks(now: DateTime):List<DateTimeCheck> {
        // With no durations no checks exist, and the rule never fires.
        if (durations.isEmpty())
            return emptyList()

        val durationsSorted = durations.sortedDescending()
        val checkOutPeriod = durationsSorted.first()

        return ArrayList<DateTimeCheck>(durationsSorted.size).also{
            durationsSorted.forEachIndexed() { index, duration ->

                val deadline = now.plus(duration * 60)
                // The longest duration gets MaxStopStayDurationExceeded with the true flag, the
                // second longest the last warning, and all shorter ones plain warnings; each
                // notification carries the longest duration and its own, e.g. 60 and 40.
                val notificationCode = when (index) {
                    0 -> {
                        NotificationCode.MaxStopStayDurationExceeded
                    }
                    1 -> {
                        NotificationCode.MaxStopStayDurationExceededLastWarning
                    }
                    else -> {
                        NotificationCode.MaxStopStayDurationExceededWarning
                    }
                }
                it.add(DateTimeCheck(
                    deadline,
                    Rule.Result(
                        Notification.create(
                            notificationCode,
                            index == 0,
                            null,
                            checkOutPeriod,
                            duration,
                            null
                        ),
                        CheckOutType.BeOutMaxStopStayPeriod,
                        null,
                        null,
                        false,
                        false
                    ),
                    false))
            }
        }
    }
}
