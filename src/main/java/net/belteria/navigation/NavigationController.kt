/*
 * Turns a journey JSON into a flat list of actions plus one path per leg, then follows GPS fixes
 * through them. Each fix may complete actions, place the user when resuming, detect leaving the
 * route or prompt when boarding is unclear. State lives in fields that begin resets and finish
 * clears, and changes go to the listeners through notify. EFA calls for new journeys and the stop
 * radar run as coroutines and pass through fetch.
 */
package net.belteria.navigation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import java.net.URLEncoder
import kotlin.math.cos
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import net.belteria.common.geo.Coordinate
import net.belteria.common.http.HTTPClient
import net.belteria.common.logger.Logging
import net.belteria.common.util.concurrent.mainDispatcher
import net.belteria.common.util.jsonNonstrict
import net.belteria.efa.model.DepartureMonitorResponse
import net.belteria.efa.model.Journey
import net.belteria.efa.model.LocationResponse
import net.belteria.navigation.data.NavigationAction
import net.belteria.navigation.data.NavigationActionError
import net.belteria.navigation.data.NavigationAssistant
import net.belteria.navigation.data.NavigationNewRequestReason
import net.belteria.navigation.data.NavigationState
import net.belteria.navigation.interfaces.NavigationListener
import net.belteria.navigation.interfaces.NavigationManager
import net.belteria.navigation.util.addNotification
import net.belteria.navigation.util.arrivalTime
import net.belteria.navigation.util.bundleDescription
import net.belteria.navigation.util.departureTime
import net.belteria.navigation.util.stopId
import net.belteria.tracking.BundleBuilder
import net.belteria.tracking.Event
import net.belteria.efa.model.Location as EfaLocation

/**
 * Follows the device's GPS fixes along a journey, read as a list of actions (walk to a stop, enter
 * the vehicle, each next stop, the exit stop). A fix near an action's coordinate moves on to the
 * action after it; EnterVehicle ends by leaving the stop towards the next one. Runs on the main thread.
 */
internal class NavigationController(private val context: Context) : NavigationManager {

    /**
     * The module comes from this class's package, giving "navigation", the module whose log file
     * NavigationFactory lists.
     */
    private val logger = Logging.logger("NavigationController")
    /**
     * SupervisorJob keeps one failed request coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationListener = LocationListener { onLocation(it) }
    private val listeners = mutableListOf<NavigationListener>()

    /**
     * Base URL of the EFA server; while null, fetch answers -1 with no body.
     */
    private var efa: String? = null
    private var journey: Journey? = null
    private var actions = listOf<NavigationAction>()
    /**
     * One path per journey leg, indexed by NavigationAction.legIndex.
     */
    private var paths = listOf<List<Coordinate>>()
    private var current = 0
    private var lastFix: Location? = null
    /**
     * Set by resumeTracking until the next advance, so the first fix places the user on the
     * journey.
     */
    private var resuming = false
    /**
     * Latched while outside the route, so only the first off-route fix asks for a new journey.
     */
    private var offRoute = false
    /**
     * Whether the unclear-position prompt went out for the current action; Continue acts only
     * while it is set.
     */
    private var prompted = false
    private var bundle: BundleBuilder? = null

    /**
     * Null once finish clears journey, even though actions keep their last value.
     */
    override val navigationActions: String?
        get() = journey?.let { jsonNonstrict.encodeToString(actions) }

    override fun addListener(listener: NavigationListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: NavigationListener) {
        listeners.remove(listener)
        // Nobody hears of the fixes any more, so they are no longer asked for.
        if (listeners.isEmpty()) locationManager.removeUpdates(locationListener)
    }

    override fun setEfa(efa: String) {
        this.efa = efa
    }

    override fun startNavigation(journeyJson: String, sendBundle: Boolean) = begin(journeyJson, sendBundle, false)

    /** As start, but the first fix places the user on the journey before a state is reported. */
    override fun resumeTracking(journeyJson: String, sendBundle: Boolean) = begin(journeyJson, sendBundle, true)

    /**
     * Permission and journey are checked before any state is replaced, so a bad call leaves a
     * running navigation as it was. Missing stop fields make toActions or paths throw, which
     * runCatching turns into InvalidJourney.
     */
    private fun begin(journeyJson: String, sendBundle: Boolean, resume: Boolean) {
        if (!hasPermission()) return notify { it.onActionError(NavigationActionError.NoPermission) }
        val parsed = journeyJson.decode<Journey>()
        val built = parsed?.let { runCatching { it.toActions() to it.paths() }.getOrNull() }
        if (parsed == null || built == null || built.first.isEmpty()) {
            logger.error { "Journey not readable: $journeyJson" }
            return notify { it.onActionError(NavigationActionError.InvalidJourney) }
        }
        journey = parsed
        actions = built.first
        paths = built.second
        current = 0
        resuming = resume
        offRoute = false
        prompted = false
        bundle = if (sendBundle) BundleBuilder(parsed.bundleDescription()) else null
        bundle?.addEvent(Event(if (resume) Event.Action.Resume else Event.Action.Start))
        logger.info { "Navigation ${if (resume) "resumed" else "started"}: ${actions.size} actions" }
        // Fixes every second with no minimum distance, delivered on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, locationListener, Looper.getMainLooper())
        // When resuming, the first state is reported from follow once a fix has placed the user.
        if (!resume) report()
    }

    override fun stopNavigation() {
        if (journey != null) finish()
    }

    override fun recalculateFromCoordinate(lat: Double, lon: Double) =
        newRequest(Coordinate(lat, lon), NavigationNewRequestReason.Recalculation)

    override fun navigationActionCallback(value: NavigationAssistant) {
        logger.info { "Answer $value" }
        when (value) {
            // Continue confirms the prompt from follow and moves from EnterVehicle to the next
            // action; without a pending prompt it is ignored.
            NavigationAssistant.Continue -> if (prompted) advance(current + 1)
            NavigationAssistant.Recalculate -> position()?.let { newRequest(it, NavigationNewRequestReason.Recalculation) }
            NavigationAssistant.Stop -> stopNavigation()
        }
    }

    /** Reports the lines that serve the stops within [value] metres of the position. */
    override fun triggerStopRadar(value: Int) {
        val here = position() ?: return
        scope.launch {
            // code is the stop finder's status, -1 without an answer; a non-2xx status leaves the
            // body null, and failure is reported.
            val (code, body) = fetch("XML_COORD_REQUEST", "coord" to here.efa(), "type_1" to "STOP", "radius_1" to "$value")
            val stops = body.decode<LocationResponse>()?.locations
                ?: return@launch notify { it.onVehicleInfoResponse(false, code) }
            // One departure monitor request per stop, made one after another; a failing one adds
            // no lines, and a stop without id is asked for with an empty name.
            val services = stops.flatMap { stop ->
                fetch("XML_DM_REQUEST", "type_dm" to "stop", "name_dm" to (stop.id ?: "")).second
                    .decode<DepartureMonitorResponse>()?.stopEvents.orEmpty().mapNotNull { it.transportation?.name }
            }.distinct()
            notify { it.onVehicleInfoUpdate(services) }
            notify { it.onVehicleInfoResponse(true, code) }
        }
    }

    private fun onLocation(location: Location) {
        lastFix = location
        val here = Coordinate(location.latitude, location.longitude)
        val accuracy = location.accuracy.toDouble()
        bundle?.addEvent(
            Event(Event.Action.LocationUpdate, location = Event.Location(here, location.speed.toDouble(), location.accuracy.toInt(), location.isFromMockProvider))
        )
        notify { it.onLocationUpdate(location.latitude, location.longitude, accuracy) }
        if (journey != null) follow(here, accuracy, location.speed.toDouble())
    }

    private fun follow(here: Coordinate, accuracy: Double, speed: Double) {
        // Accuracy widens the radius by at most 30 m: accuracy 12 gives 42 m, accuracy 100 gives
        // 60 m.
        val radius = REACHED_METRES + min(accuracy, REACHED_METRES)
        // Searching from the last action down lets the furthest reached action win, passing over
        // skipped stops. EnterVehicle is left out because it ends by leaving its stop.
        val reached = (actions.lastIndex downTo current).firstOrNull {
            actions[it].state != NavigationState.EnterVehicle && here.distance(actions[it].coordinate) <= radius
        }
        // Reaching action i completes it, so i + 1 is shown; past the last action navigation
        // finishes.
        if (reached != null) return advance(reached + 1)
        // On resume the action whose stretch lies closest becomes current, e.g. 3 if the user is
        // nearest the way to action 3; the checks below then go on with it.
        if (resuming) advance((current..actions.lastIndex).minBy { here.distanceTo(stretch(it)) })
        val action = actions[current]
        // Off route means farther from the current leg's path than 150 m plus accuracy, e.g. 170 m
        // at accuracy 20.
        if (here.distanceTo(paths[action.legIndex]) > OFF_ROUTE_METRES + accuracy) {
            if (!offRoute) newRequest(here, NavigationNewRequestReason.OffRoute)
            offRoute = true
            return
        }
        offRoute = false
        val next = actions.getOrNull(current + 1) ?: return
        // Only EnterVehicle goes on. The user has left the stop once closer to the next stop than
        // the stop gap minus radius, e.g. within 760 m of a next stop 800 m away at radius 40.
        if (action.state != NavigationState.EnterVehicle ||
            here.distance(next.coordinate) >= action.coordinate.distance(next.coordinate) - radius
        ) return
        // Past the boarding stop towards the next one: at vehicle speed on board, slower unclear.
        if (speed >= VEHICLE_SPEED) advance(current + 1)
        else if (!prompted) {
            prompted = true
            bundle.addNotification("Position unclear at ${action.currentEntryName}")
            val json = jsonNonstrict.encodeToString(action)
            notify { it.onPositionUncleared(json) }
        }
    }

    private fun advance(index: Int) {
        resuming = false
        if (index > actions.lastIndex) return finish()
        current = index
        prompted = false
        report()
    }

    private fun report() {
        val a = actions[current]
        bundle.addNotification("${a.state}: ${a.currentEntryName} -> ${a.nextEntryName}")
        logger.info { "State ${a.state}, leg ${a.legIndex}, index ${a.index} (${a.globalId})" }
        notify {
            it.onStateChange(
                a.legIndex, a.index, a.globalId, a.state, a.currentEntryName, a.currentEntryTime,
                a.currentTransportationName, a.nextEntryName, a.nextEntryTime
            )
        }
    }

    /**
     * Clearing journey stops follow and hides navigationActions; actions and paths stay as they
     * were, and the built bundle is only logged.
     */
    private fun finish() {
        locationManager.removeUpdates(locationListener)
        bundle?.let { logger.info { "Bundle: ${it.build()}" } }
        bundle = null
        journey = null
        logger.info { "Navigation stopped" }
        notify { it.onStopNavigation() }
    }

    /** Asks the EFA server for a journey from [from] to the journey's destination. */
    private fun newRequest(from: Coordinate, reason: NavigationNewRequestReason) {
        // Without a journey there is no destination to ask for, so nothing happens.
        val destination = journey?.legs?.lastOrNull()?.destination ?: return
        scope.launch {
            val body = fetch(
                "XML_TRIP_REQUEST2", "type_origin" to "coord", "name_origin" to from.efa(),
                "type_destination" to "any", "name_destination" to (destination.stopId() ?: destination.id ?: "")
            ).second
            // Only the first journey of the answer goes on, as raw JSON, and the followed journey
            // is not changed here; a missing body, key or array entry ends in a warning.
            val found = body?.let { runCatching { jsonNonstrict.parseToJsonElement(it).jsonObject["journeys"]!!.jsonArray[0] }.getOrNull() }
                ?: return@launch logger.warn { "No new journey ($reason)" }
            bundle.addNotification("New request: $reason")
            notify { it.onNewRequest(found.toString(), reason) }
        }
    }

    /** The status code (-1 without an answer) and, on success, the body. */
    private suspend fun fetch(request: String, vararg params: Pair<String, String>): Pair<Int, String?> {
        val base = efa ?: return (-1 to null).also { logger.warn { "No EFA server set" } }
        // Each parameter is URL-encoded and appended after outputFormat, e.g.
        // ?outputFormat=rapidJSON&type_dm=stop&name_dm=….
        val query = params.joinToString("") { "&${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        return try {
            val response = HTTPClient().getAsync("${base.trimEnd('/')}/$request?outputFormat=rapidJSON$query")
            // The body is kept only for 2xx, so an error answer gives its code with a null body.
            response.statusCode.code to response.body?.decodeToString()?.takeIf { response.statusCode.isSuccessful }
        } catch (e: Exception) {
            logger.error(e) { "$request failed" }
            -1 to null
        }
    }

    /** The latest fix, else the last known one; reports why there is none. */
    private fun position(): Coordinate? {
        if (!hasPermission()) return null.also { notify { it.onActionError(NavigationActionError.NoPermission) } }
        val fix = lastFix ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: return null.also { notify { it.onActionError(NavigationActionError.NoPosition) } }
        return Coordinate(fix.latitude, fix.longitude)
    }

    private fun hasPermission() = context.checkPermission(
        Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Iterates a copy, so a listener may add or remove listeners during its callback.
     */
    private fun notify(call: (NavigationListener) -> Unit) = listeners.toList().forEach(call)

    private inline fun <reified T> String?.decode(): T? =
        this?.let { runCatching { jsonNonstrict.decodeFromString<T>(it) }.getOrNull() }

    /** The part of the journey that leads to action [index]: a walk's whole path, else from the action before. */
    private fun stretch(index: Int) = actions[index].let { action ->
        if (action.state == NavigationState.Walk) paths[action.legIndex]
        else listOfNotNull(actions.getOrNull(index - 1)?.coordinate, action.coordinate)
    }

    /**
     * A leg's own coords are used when given, else straight lines between its stops; a pair
     * shorter than two numbers throws, which begin reports as InvalidJourney.
     */
    private fun Journey.paths() = legs.map { leg ->
        leg.coords?.map { Coordinate(it[0], it[1]) } ?: leg.stops().map { it.point() }
    }

    /**
     * A stop list counts only with at least two entries; otherwise origin and destination are
     * used, and a missing one throws.
     */
    private fun net.belteria.efa.model.Leg.stops() = stopSequence?.takeIf { it.size >= 2 } ?: listOf(origin!!, destination!!)

    private fun EfaLocation.point() = Coordinate(coord!![0], coord[1])

    private fun EfaLocation.globalId() = stopId() ?: id ?: ""

    /** A foot path gives one Walk action; a ride gives EnterVehicle, InVehicle for each stop on the way, ExitVehicle. */
    private fun Journey.toActions() = legs.flatMapIndexed { legIndex, leg ->
        val stops = leg.stops()
        // A leg is a ride unless it has no transportation or its product class is a foot path; a
        // transportation without product counts as a ride.
        val line = leg.transportation?.takeIf { it.product?.productClass !in FOOTPATH }
        if (line == null) {
            val origin = stops.first()
            val destination = stops.last()
            listOf(
                NavigationAction(
                    legIndex, 0, destination.globalId(), NavigationState.Walk, origin.name, origin.departureTime(),
                    null, destination.name, destination.arrivalTime(), destination.point()
                )
            )
        } else stops.indices.map { k ->
            val previous = stops[maxOf(k - 1, 0)]
            // With stops A, B, C: k=0 is EnterVehicle at A from A to B, k=1 InVehicle at B from A
            // to B, k=2 ExitVehicle at C from B to C.
            val next = stops[maxOf(k, 1)]
            val state = when (k) {
                0 -> NavigationState.EnterVehicle
                stops.lastIndex -> NavigationState.ExitVehicle
                else -> NavigationState.InVehicle
            }
            NavigationAction(
                legIndex, k, stops[k].globalId(), state, previous.name, previous.departureTime(),
                line.name ?: line.product?.name, next.name, next.arrivalTime(), stops[k].point()
            )
        }
    }

    /**
     * Longitude comes first: lat 48.1, lon 11.5 gives "11.5:48.1:WGS84[dd.ddddd]".
     */
    private fun Coordinate.efa() = "$lon:$lat:WGS84[dd.ddddd]"

    /** Distance in metres to the nearest point of [path]. */
    private fun Coordinate.distanceTo(path: List<Coordinate>): Double {
        // An empty path gives 0, so it never counts as off route; a single point is measured
        // directly.
        if (path.size < 2) return path.minOfOrNull { distance(it) } ?: 0.0
        // Longitude degrees are scaled by cos(latitude) so the flat projection onto each segment
        // is roughly true to scale near this point.
        val k = cos(Math.toRadians(lat))
        return path.zipWithNext().minOf { (a, b) ->
            val bx = (b.lon - a.lon) * k
            val by = b.lat - a.lat
            val t = (((lon - a.lon) * k * bx + (lat - a.lat) * by) / (bx * bx + by * by)).takeIf { it.isFinite() } ?: 0.0
            val u = t.coerceIn(0.0, 1.0)
            // The clamped foot point is mapped back to degrees, e.g. at lat 60 (k 0.5), a segment
            // from lon 10 to 12 and a point at lon 11 give t 0.5 and foot lon 11.
            distance(Coordinate(a.lat + u * by, a.lon + u * bx / k))
        }
    }

    companion object {
        /**
         * Base radius for reaching an action; follow adds up to as much again for poor accuracy.
         */
        const val REACHED_METRES = 30.0
        const val OFF_ROUTE_METRES = 150.0
        /** m/s; slower movement past the boarding stop may be walking. */
        const val VEHICLE_SPEED = 4.0
        /** EFA's product classes of foot paths. */
        val FOOTPATH = listOf(97, 98, 99, 100)
    }
}
