/*
 * Checks that a trip written through one Storage is read back by a new Storage built from the same
 * configuration and application. The stored check-in payload converts back to CheckInData equal to
 * what was checked in, and writing null clears the trip for later instances too.
 */
package net.belteria.cibo

import net.belteria.cibo.configuration.factory.IFactory
import net.belteria.cibo.configuration.factory.VRNFactory
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    /**
     * Each Storage below wraps this application in a new Context, so a match can only come from
     * state that outlives one Storage instance.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val stop = Stop("Mannheim Hbf", "de:08222:2417", 49.4797, 8.4699)
    private val options = listOf(CommonOption("stop_nets", """[{"name":"vrn","number":400}]"""))

    @Test
    fun storageKeepsTheTripForEveryInstanceUntilCleared() {
        val config = VRNFactory().create("vrn", "vrn", "http://127.0.0.1/cico", IFactory.Options())
        val data = CheckInData(stop, 2, 1, 0, 1, true, discountCard = null, commonOptions = options)
        // The second time is 7,200,000 ms, two hours, after the first.
        val response = CheckInRequest.Response("T1", "qr", DateTime(1_800_000_000_000), DateTime(1_800_007_200_000),
            "Alex", "1990-01-01", null, "VRN", listOf("Adults: 2"))
        val trip = CurrentTrip(data.toCheckInPayload(emptyList()), response, token = "token")
        Storage(config, Context(app)).currentTrip = trip
        val other = Storage(config, Context(app))
        assertEquals(trip, other.currentTrip)
        assertEquals(data, CheckInData.fromCheckInPayload(other.currentTrip!!.checkIn))
        other.currentTrip = null
        // A third instance confirms that the null written through the second one was kept.
        assertNull(Storage(config, Context(app)).currentTrip)
    }
}
