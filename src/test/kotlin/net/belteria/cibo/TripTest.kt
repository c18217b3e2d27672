package net.belteria.cibo

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import net.belteria.cibo.configuration.factory.IFactory
import net.belteria.cibo.configuration.factory.VRNFactory
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.cibo.service.ForegroundService
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServers

@RunWith(RobolectricTestRunner::class)
class TripTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stop = Stop("Mannheim Hbf", "de:08222:2417", 49.4797, 8.4699)
    private val options = listOf(CommonOption("stop_nets", """[{"name":"vrn","number":400}]"""))

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun storageKeepsTheTripForEveryInstanceUntilCleared() {
        val config = VRNFactory().create("vrn", "vrn", "http://127.0.0.1/cico", IFactory.Options())
        val data = CheckInData(stop, 2, 1, 0, 1, true, discountCard = null, commonOptions = options)
        val response = CheckInRequest.Response("T1", "qr", DateTime(1_800_000_000_000), DateTime(1_800_007_200_000),
            "Alex", "1990-01-01", null, "VRN", listOf("Adults: 2"))
        val trip = CurrentTrip(data.toCheckInPayload(emptyList()), response, token = "token")
        Storage(config, Context(app)).currentTrip = trip
        val other = Storage(config, Context(app))
        assertEquals(trip, other.currentTrip)
        assertEquals(data, CheckInData.fromCheckInPayload(other.currentTrip!!.checkIn))
        other.currentTrip = null
        assertNull(Storage(config, Context(app)).currentTrip)
    }

    @Test
    fun checkInThenMockLocationForcesCheckOutThroughProxyServiceAndServer() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val url = StandInServers.start() + "/cico"
        val intent = Intent(app, ForegroundService::class.java)
            .putExtra("url", url).putExtra("organization", "vrn").putExtra("client", "vrn")
        val service = Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 0)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ForegroundService::class.java), service.get().onBind(intent))

        var issued: Ticket? = null
        var checkOut: CheckOutData? = null
        val shown = mutableListOf<Notification>()
        val delegate = object : Controller.Delegate {
            override fun onCheckInFailed(error: Error) = throw AssertionError(error.message)
            override fun onCheckOutFailed(error: Error) = throw AssertionError(error.message)
            override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) { checkOut = data }
            override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) { issued = ticket }
            override fun onDidLogout() {}
            override fun onDidLogin() {}
            override fun onLoginFailed(error: Error) = throw AssertionError(error.message)
            override fun onDisplayNotification(notification: Notification) { shown += notification }
        }
        val controller = ControllerFactory.create("vrn", "vrn", url, app, delegate)!!
        assertNull(controller.setAccessToken("code-${System.nanoTime()}", 3600))
        controller.checkIn(CheckInData(stop, 1, 0, 0, 0, false, discountCard = null, commonOptions = options))
        await { issued != null }
        assertTrue(controller.isCheckedIn())
        assertEquals(issued, controller.currentTicket)

        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 49.48
            longitude = 8.47
            time = System.currentTimeMillis()
            isMock = true
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        await { checkOut != null }
        assertEquals(CheckOutType.BeOutFakeGPS, checkOut!!.checkOutType)
        assertEquals(issued!!.tripId, checkOut!!.tripId)
        assertEquals(NotificationCode.DetectedMockLocation.code, shown.single().code)
        assertFalse(controller.isCheckedIn())
        service.destroy()
    }
}
