/*
 * Turns a trip's inputs into rule events. start feeds the opening events and begins GPS updates
 * and a 10-second timer. Each location becomes a LocationUpdate and triggers a nearby query, whose
 * answer yields stop, vehicle and route events. stop ends the timer, the location updates and the
 * queries. check runs every rule on each event and forwards non-null results only while active,
 * with times taken from device time shifted by the server offset.
 */
package net.belteria.cibo.supervisor

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.CiCoRequest
import net.belteria.cibo.http.cibo.NearbyRequest
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.common.geo.Coordinate
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.concurrent.mainDispatcher
import net.belteria.tracking.Event

/**
 * Watches a trip: Android location updates, the stops, vehicles and route the CiCo server finds
 * near each position, and a timer go through the rules; each result goes to [onResult].
 */
internal class Supervisor(
    private val context: Context,
    private val config: Configuration,
    private val rules: List<Rule>,
    private val token: String?,
    private val onResult: (Rule.Result) -> Unit
) : LocationListener {

    private val logger = Logging.logger("Supervisor")
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed nearby query from cancelling the others. Once stop cancels
     * the scope, later launches never run, so a stopped instance receives no nearby events after a
     * restart.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var stop: Event.StopInfo? = null
    /**
     * Keyed by vehicle id, so each vehicle keeps the firstSeenAt from its first sighting.
     */
    private var vehicles = mapOf<String?, Event.VehicleInfo>()
    private var onRoute = false
    private var isActive = false

    private val timer = object : Runnable {
        override fun run() {
            // A null event lets the rules act on time alone, evaluated at now(). The runnable
            // reposts itself until stop removes it.
            check(null)
            handler.postDelayed(this, TIMER_INTERVAL)
        }
    }

    /**
     * Starts at the check-in stop with the given events (Start and CheckIn, or Resume).
     */
    fun start(checkInStop: Event.StopInfo, actions: List<Event.Action>) {
        // Set before the opening events are checked, so their results are forwarded.
        isActive = true
        stop = checkInStop
        actions.forEach { check(Event(it, now(), stopInfo = listOf(checkInStop))) }
        try {
            // Requests GPS only, at most once per second with no minimum distance, delivered on
            // the main looper. A missing permission throws, which is logged, and the timer still
            // starts.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        } catch (e: Exception) {
            logger.warn(e) { "No location updates" }
        }
        handler.postDelayed(timer, TIMER_INTERVAL)
    }

    fun stop() {
        isActive = false
        handler.removeCallbacks(timer)
        locationManager.removeUpdates(this)
        scope.cancel()
    }

    fun handleNotificationAction(notificationCode: Int, actionCode: Int) =
        rules.firstNotNullOfOrNull { it.handleNotificationAction(notificationCode, actionCode) }

    private fun now() = DateTime() + (config.timeDifference ?: 0)

    /**
     * Every rule sees every event; results are handed on while the supervision runs.
     */
    fun check(event: Event?) {
        // An event's own time takes precedence, so rules see when the event happened rather than
        // when it was checked.
        val now = event?.datetime ?: now()
        // Rules run even when inactive, so their state keeps advancing; only forwarding the
        // results is gated on isActive.
        rules.mapNotNull { it.check(now, event) }.forEach { if (isActive) onResult(it) }
    }

    override fun onLocationChanged(location: Location) {
        val position = Coordinate(location.latitude, location.longitude)
        val isMock = if (Build.VERSION.SDK_INT >= 31) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
        check(Event(Event.Action.LocationUpdate, now(), Event.Location(
            position,
            location.speed.toDouble().takeIf { location.hasSpeed() },
            location.accuracy.toInt().takeIf { location.hasAccuracy() },
            isMock
        )))
        scope.launch {
            val nearby = try {
                NearbyRequest(position).run(config, token)
            } catch (f: CiCoRequest.Failure) {
                // A failed query is dropped, and the next location update tries again.
                return@launch
            }
            val found = nearby.stops.firstOrNull()?.toStopInfo()
            if (found?.id != stop?.id) {
                // Stops are compared by id. Going from A to no stop sends StopLost carrying A.
                // Going from no stop or from A to B sends StopFound carrying B. Staying at A sends
                // nothing.
                check(Event(if (found != null) Event.Action.StopFound else Event.Action.StopLost, now(), stopInfo = listOfNotNull(found ?: stop)))
                stop = found
            }
            // The map is rebuilt from the answer. Vehicles no longer reported drop out, vehicles
            // still seen keep their original firstSeenAt, and new ones get now().
            vehicles = nearby.vehicles.associate { it.id to (vehicles[it.id] ?: it.copy(firstSeenAt = now())) }
            check(Event(Event.Action.VehicleUpdate, now(), vehicleInfo = vehicles.values.toList()))
            // Only changes are sent. onRoute starts false, so a first answer of true sends a
            // RouteUpdate and a first answer of false does not.
            if (nearby.onRoute != onRoute) {
                onRoute = nearby.onRoute
                check(Event(Event.Action.RouteUpdate, now(), routeInfo = onRoute))
            }
        }
    }

    companion object {
        const val TIMER_INTERVAL = 10_000L
    }
}
