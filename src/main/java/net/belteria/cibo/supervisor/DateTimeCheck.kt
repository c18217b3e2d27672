package net.belteria.cibo.supervisor

import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.common.util.DateTime

/**
 * Due at dateTime; once the rule marks it fired, it stays quiet until hasFired is cleared.
 */
open class DateTimeCheck(
    var dateTime: DateTime,
    val result: Rule.Result,
    var hasFired: Boolean = false
) {
    open fun isElapsed(now: DateTime) = !hasFired && now >= dateTime
}

/**
 * Due at dateTime, then again interval seconds after each time it was found elapsed; tolerance
 * lets it fire that many seconds early.
 */
class DateTimeIntervalCheck(
    dateTime: DateTime,
    val interval: Double,
    result: Rule.Result,
    val tolerance: Double = 0.0
) : DateTimeCheck(dateTime, result) {
    override fun isElapsed(now: DateTime): Boolean {
        if (now + tolerance < dateTime) return false
        dateTime = now + interval
        return true
    }
}
