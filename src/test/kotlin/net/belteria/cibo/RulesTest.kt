/*
 * Checks the check-in supervisor rules step by step with hand-made events and times, each at(n)
 * placing a check n seconds after t0. Rules are built directly or taken from the configuration
 * VRNFactory creates, whose area of validity and area bans are also queried directly. Each rule
 * keeps state between check calls, so the order of calls in a test matters.
 */
package net.belteria.cibo

import net.belteria.cibo.configuration.factory.IFactory
import net.belteria.cibo.configuration.factory.VRNFactory
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event
import net.belteria.tracking.Event.Action
import net.belteria.tracking.Event.StopInfo.Net
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private val t0 = DateTime(1_800_000_000_000)
    private val config = VRNFactory().create("vrn", "vrn", "http://127.0.0.1/cico", IFactory.Options())

    /**
     * The tests count n in seconds: at(90 * 60) is ninety minutes after t0.
     */
    private fun at(seconds: Int) = t0 + seconds
    /**
     * A stop without a net gets an empty nets list, which the area of validity refuses.
     */
    private fun stop(id: String, net: Net? = null) = Event.StopInfo(id = id, name = id, nets = listOfNotNull(net))
    private fun stopEvent(action: Action, id: String, net: Net? = null) = Event(action, stopInfo = listOf(stop(id, net)))

    @Test
    fun maxTravelTimeWarnsOnceEachMostSevereFirstAndResumeRearms() {
        // The trip starts at t0 and its limit lies 90 minutes later; the "30" in the first warning
        // is 90 minus 60.
        val rule = MaxTravelTimeRule(t0, at(90 * 60))
        assertNull(rule.check(at(59 * 60), null))
        val warning = rule.check(at(60 * 60), null)!!.notification!!
        assertEquals(NotificationCode.MaxTravelTimeExceededWarning.code, warning.code)
        assertTrue(warning.text.contains("30"))
        // Each warning is given only once.
        assertNull(rule.check(at(61 * 60), null))
        // the 70-minute warning is passed over once the last warning is due
        val last = rule.check(at(85 * 60), null)!!.notification!!
        assertEquals(NotificationCode.MaxTravelTimeExceededLastWarning.code, last.code)
        // The last warning's text holds "10" even though 5 minutes remain at 85.
        assertTrue(last.text.contains("10"))
        val exceeded = rule.check(at(91 * 60), null)!!
        assertTrue(exceeded.notification!!.isForcedCheckOut)
        // Past the limit the rule forces check-out with BeOutMaxTravelTime, once.
        assertEquals(CheckOutType.BeOutMaxTravelTime, exceeded.checkOutType)
        assertNull(rule.check(at(92 * 60), null))
        // A Resume answers nothing itself but lets the exceeded notice come again on the next
        // check, at 93 minutes.
        assertNull(rule.check(at(92 * 60), Event(Action.Resume)))
        assertEquals(NotificationCode.MaxTravelTimeExceeded.code, rule.check(at(93 * 60), null)!!.notification!!.code)
    }

    @Test
    fun maxStopStayDurationOfTheConfigurationOnlySuggestsAndDisarmsWhenLeft() {
        val ticket = Ticket(null, "T1", "", "", "", "", "", "", emptyList())
        // Exactly one MaxStopStayDurationRule is among the configured rules for this ticket;
        // single() fails otherwise.
        val rule = config.rulesFactory(ticket, config).filterIsInstance<MaxStopStayDurationRule>().single()
        // No stop has been found yet, so even 40 minutes raise nothing.
        assertNull(rule.check(at(40 * 60), null))
        rule.check(t0, stopEvent(Action.StopFound, "de:1"))
        assertEquals(NotificationCode.MaxStopStayDurationExceededWarning.code, rule.check(at(30 * 60), null)!!.notification!!.code)
        val longest = rule.check(at(61 * 60), null)!!
        assertEquals(NotificationCode.MaxStopStayDurationExceededWarning.code, longest.notification!!.code)
        // Even at 61 minutes the rule only warns and never forces a check-out.
        assertFalse(longest.notification!!.isForcedCheckOut)
        rule.check(at(62 * 60), stopEvent(Action.StopFound, "de:2"))
        rule.check(at(63 * 60), stopEvent(Action.StopLost, "de:2"))
        // Finding and then losing de:2 disarms the rule, so 200 minutes pass quietly.
        assertNull(rule.check(at(200 * 60), null))
    }

    @Test
    fun remindToCheckOutRepeatsUntilOnRouteAndAnswersItsActions() {
        val rule = RemindToCheckOutRule(t0)
        // The Start stop de:1 is kept for the check-out the notification action asks for later.
        assertNull(rule.check(t0, stopEvent(Action.Start, "de:1")))
        assertNull(rule.check(at(1799), null))
        // The reminder comes at 1800 seconds, not at 1799, and not again at 1801.
        assertEquals(NotificationCode.RemindToCheckOut.code, rule.check(at(1800), null)!!.notification!!.code)
        assertNull(rule.check(at(1801), null))
        // At 2400 seconds the rule asks for an assisted check-out.
        assertEquals(CheckOutType.AssistRemindToCheckOut, rule.check(at(2400), null)!!.checkOutType)
        rule.check(at(2401), Event(Action.RouteUpdate, routeInfo = true))
        // A RouteUpdate with routeInfo true ends the reminders, so 5000 seconds bring none.
        assertNull(rule.check(at(5000), null))

        val checkOut = rule.handleNotificationAction(NotificationCode.RemindToCheckOut.code, Notification.Action.checkOut.code)!!
        assertTrue(checkOut.notification!!.isForcedCheckOut && checkOut.isUserAction && !checkOut.isCancel)
        // Choosing check-out forces a user check-out at the Start stop de:1.
        assertEquals("de:1", checkOut.notification!!.stop!!.globalId)
        val goOn = rule.handleNotificationAction(NotificationCode.RemindToCheckOut.code, Notification.Action.continueJourney.code)!!
        assertTrue(goOn.isCancel && goOn.notification == null)
        // Actions for another notification code are left unanswered.
        assertNull(rule.handleNotificationAction(NotificationCode.MaxTravelTimeExceeded.code, Notification.Action.checkOut.code))
    }

    @Test
    fun leavingTheValidNetworkChecksOutAtTheLastValidStop() {
        val rule = ValidTrafficNetworkRule(config.areaOfValidity)
        assertNull(rule.check(t0, stopEvent(Action.CheckIn, "de:08222:1", Net("vrn", 400))))
        // The check-in stop in net vrn 400 becomes the last valid stop; a LocationUpdate without
        // stops changes nothing.
        assertNull(rule.check(at(60), Event(Action.LocationUpdate)))
        val result = rule.check(at(120), stopEvent(Action.StopFound, "de:08212:9", Net("kvv", 100)))!!
        assertTrue(result.notification!!.isForcedCheckOut)
        assertEquals(CheckOutType.BeOutLeftValidTrafficNetwork, result.checkOutType)
        // A stop only in kvv forces check-out at the last valid stop, not at the stop just found.
        assertEquals("de:08222:1", result.checkOutStop!!.id)
    }

    @Test
    fun areaOfValidityHoldsOwnAndExternalNetsAndBansHoldPrefixes() {
        val area = config.areaOfValidity
        assertTrue(area.isAllowed(stop("de:08222:1", Net("vrn", 400))))
        assertTrue(area.isAllowed(stop("de:08222:1", Net("vrn", 12))))
        // vrn with 400 or 12 passes while 999 fails; a kvv net fails even with 400, and no net
        // fails.
        assertFalse(area.isAllowed(stop("de:08222:1", Net("vrn", 999))))
        assertFalse(area.isAllowed(stop("de:08222:1", Net("kvv", 400))))
        assertFalse(area.isAllowed(stop("de:08222:1")))
        assertTrue(config.areaBans.isAllowed(stop("de:11000:1", Net("vrn", 400))))
        // The bans look at the id only: the same net passes at de:11000:1 and is refused at
        // de:08222:1.
        assertFalse(config.areaBans.isAllowed(stop("de:08222:1", Net("vrn", 400))))
    }
}
