/*
 * Drives a Controller from ControllerFactory with a launched MainActivity host: server time
 * difference, best price before and after a token, and a check-in that is then cancelled.
 */
package net.belteria.cibo

import com.ixvatro.SWNCompanion.MainActivity
import net.belteria.cibo.service.ForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.StandInServers
import kotlin.math.abs

/** The Controller's calls that no plugin method reaches, through the factory's Proxy. */
@RunWith(RobolectricTestRunner::class)
class ControllerCallsTest {
    /**
     * Declared first, since the controller below is created with host.activity.
     */
    private val host = Host(MainActivity::class.java).apply { launch() }
    private var ticket: Ticket? = null
    private val delegate = object : Controller.Delegate {
        override fun onCheckInFailed(error: Error) {}
        override fun onCheckOutFailed(error: Error) {}
        override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {}
        override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) { this@ControllerCallsTest.ticket = ticket }
        override fun onDidLogout() {}
        override fun onDidLogin() {}
        override fun onLoginFailed(error: Error) {}
        override fun onDisplayNotification(notification: Notification) {}
    }
    private val controller = ControllerFactory.create("vrn", "vrn", StandInServers.start() + "/cico", host.activity, delegate)!!

    /**
     * Turns a callback call into its value: collects answers, waits up to 100 times with
     * host.wait(0.1) while none has come, and single() fails on none or on more than one.
     */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val answers = mutableListOf<T>()
        call { answers += it }
        repeat(100) { if (answers.isEmpty()) host.wait(0.1) }
        return answers.single()
    }

    @Test
    fun serverTimeBestPriceAndCancel() {
        assertTrue(abs(answer<Int> { controller.getServerTimeDifference(it) }) <= 1)
        val notLoggedIn = answer<Error?> { done -> controller.getBestPrice("2000-01-01", "2100-01-01") { _, e -> done(e) } }
        // Before any token, best price answers UserNotLoggedIn.
        assertEquals(ErrorCode.UserNotLoggedIn.code, notLoggedIn?.code)

        // setAccessToken answers null when it accepts the token, after which best price answers no
        // error.
        assertNull(controller.setAccessToken("user-c12", 3600))
        assertNull(answer<Error?> { done -> controller.getBestPrice("2000-01-01", "2100-01-01") { _, e -> done(e) } })

        val options = listOf(CommonOption("stop_nets", """[{"name":"vrn","number":400}]"""))
        val stop = Stop("Mannheim Hbf", "de:08222:2417", commonOptions = options)
        controller.checkIn(CheckInData(stop, 1, 0, 0, 0, false, discountCard = null, commonOptions = options))
        // checkIn has no callback, so the test polls up to 50 times for onDidCheckIn.
        repeat(50) { if (ticket == null) host.wait(0.1) }
        assertTrue(controller.isCheckedIn())
        assertNull(answer<Error?> { controller.cancelCheckIn(it) })
        assertFalse(controller.isCheckedIn())
        assertNull(ForegroundService.current)
    }
}
