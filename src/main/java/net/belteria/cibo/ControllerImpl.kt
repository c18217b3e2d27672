/*
 * Implements the check-in and check-out Controller for one configuration. The access token is kept
 * in a JSON file and the trip in Storage. Each server request runs as a coroutine on a
 * main-dispatcher scope and reports through a callback or the registered delegates. Check-in
 * stores the trip and starts a Supervisor, whose rule results may show a notification and force a
 * check-out. Check-out and cancel end the trip by stopping the supervisor and clearing the stored
 * trip. Requests need a stored token that has not expired, and each failure travels as a
 * CiCoRequest.Failure carrying an Error.
 */
package net.belteria.cibo

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Process
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.cibo.BestPriceRequest
import net.belteria.cibo.http.cibo.CancelRequest
import net.belteria.cibo.http.cibo.CheckInRequest
import net.belteria.cibo.http.cibo.CheckOutRequest
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.cibo.http.cibo.CiBoTicketDetailsRequest
import net.belteria.cibo.http.cibo.CiCoRequest
import net.belteria.cibo.http.cibo.MyTicketsRequest
import net.belteria.cibo.http.cibo.NearbyRequest
import net.belteria.cibo.http.cibo.OrderWindowsRequest
import net.belteria.cibo.http.cibo.TicketDetailsRequest
import net.belteria.cibo.http.servicehost.ServiceHostInfoRequest
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.notifications.NotificationHelper
import net.belteria.cibo.supervisor.Supervisor
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.util.toStop
import net.belteria.common.geo.Coordinate
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.concurrent.mainDispatcher
import net.belteria.tracking.Event

/**
 * The controller of one configuration. Its trip and access token live in files, so every instance
 * of the same configuration (the Proxy's and the ForegroundService's) sees the same state.
 */
internal class ControllerImpl(private val config: Configuration, private val ctx: android.content.Context) : Controller {

    /**
     * The token with its absolute expiry in epoch milliseconds, in the form written to tokenFile.
     */
    @Serializable
    private data class StoredToken(val token: String, val expiresAt: Long)

    private val context = Context(ctx)
    private val storage = Storage(config, context)
    /**
     * The path contains config.key (organization_client), so each configuration has its own token
     * file.
     */
    private val tokenFile = context.resourcesManager.createFileInDocumentsFolder("cibo/${config.key}/access_token.json")
    /**
     * Delegates hear about login, check-in and check-out. They are always notified through the
     * copy from delegates(), so a delegate may add or remove itself while being notified.
     */
    private val delegates = mutableSetOf<Controller.Delegate>()
    /**
     * SupervisorJob keeps one failing request coroutine from cancelling the others on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)
    private val notificationHelper by lazy { NotificationHelper(context) }
    /**
     * Non-null only while a trip is supervised: startSupervision sets it and endTrip clears it.
     */
    private var supervisor: Supervisor? = null

    init {
        Logging.init(ctx)
    }

    /**
     * The file is read again on every access, and a missing or undecodable file counts as no
     * token. Assigning null removes the file instead of writing it.
     */
    private var storedToken: StoredToken?
        get() = tokenFile.readText()?.let { runCatching { json.decodeFromString(StoredToken.serializer(), it) }.getOrNull() }
        set(value) {
            if (value == null) tokenFile.remove() else {
                tokenFile.write(json.encodeToString(StoredToken.serializer(), value))
                tokenFile.close()
            }
        }

    override fun isCheckedIn() = storage.currentTrip != null

    /**
     * While a trip runs this is the trip's check-in. After the trip ends it falls back to the last
     * check-in, so the previous data remains readable.
     */
    override val currentCheckInData: CheckInData?
        get() = (storage.currentTrip?.checkIn ?: storage.lastCheckIn)?.let { CheckInData.fromCheckInPayload(it) }

    override val currentTicket: Ticket?
        get() = storage.currentTrip?.let { Ticket.fromCheckInResponse(it.ticket) }

    /**
     * Gives an empty string when no token is stored. Unlike token(), it does not check expiry.
     */
    override val accessToken: String
        get() = storedToken?.token ?: ""

    @Deprecated("Use ControllerFactory.getLogFilePaths", ReplaceWith("ControllerFactory.getLogFilePaths"))
    override val logFilePath: String
        get() = ControllerFactory.getLogFilePaths(ctx).firstOrNull() ?: ""

    override fun addDelegate(delegate: Controller.Delegate) {
        delegates.add(delegate)
    }

    override fun removeDelegate(delegate: Controller.Delegate) {
        delegates.remove(delegate)
    }

    override fun delegates() = delegates.toSet()

    /**
     * Example: expiresIn 3600 stores an expiry of now + 3,600,000 ms. A blank token or a
     * non-positive lifetime is rejected and leaves the stored token as it was. Either way every
     * delegate gets onDidLogin or onLoginFailed.
     */
    override fun setAccessToken(accessToken: String, expiresIn: Long): Error? {
        val error = when {
            accessToken.isBlank() -> Error(ErrorCode.UserNotLoggedIn)
            expiresIn <= 0 -> Error(ErrorCode.AccessTokenExpired)
            else -> null
        }
        if (error == null) storedToken = StoredToken(accessToken, System.currentTimeMillis() + expiresIn * 1000)
        delegates().forEach { if (error == null) it.onDidLogin() else it.onLoginFailed(error) }
        return error
    }

    /**
     * Delegates get onDidLogout even when no token was stored.
     */
    override fun deleteAccessToken() {
        storedToken = null
        delegates().forEach { it.onDidLogout() }
    }

    /**
     * Failure is the exception type that query, checkIn and checkOut catch, so every check that
     * uses fail reports through their error path.
     */
    private fun fail(code: ErrorCode, location: ErrorLocation? = null): Nothing =
        throw CiCoRequest.Failure(Error(code, location))

    /**
     * Expiry is compared with the local clock. The optional location tags the error as coming from
     * check-in or check-out.
     */
    private fun token(location: ErrorLocation? = null): String {
        val stored = storedToken ?: fail(ErrorCode.UserNotLoggedIn, location)
        if (stored.expiresAt < System.currentTimeMillis()) fail(ErrorCode.AccessTokenExpired, location)
        return stored.token
    }

    /**
     * The stop must lie in the area of validity and must not match the banned area.
     */
    private fun isAllowed(stop: Event.StopInfo) = config.areaOfValidity.isAllowed(stop) && !config.areaBans.isAllowed(stop)

    /**
     * Runs the request in the background; its result or error reaches the callback on the main thread.
     */
    private fun <T> query(request: suspend () -> T, callback: (T?, Error?) -> Unit) {
        // Only CiCoRequest.Failure is turned into an error callback. Other exceptions do not reach
        // the callback.
        scope.launch {
            try {
                val result = request()
                callback(result, null)
            } catch (f: CiCoRequest.Failure) {
                callback(null, f.error)
            }
        }
    }

    /**
     * A failing host info request is ignored. The callback gets whatever difference the
     * configuration holds, or 0 when none is recorded.
     */
    override fun getServerTimeDifference(callback: (Int) -> Unit) {
        scope.launch {
            runCatching { ServiceHostInfoRequest().run(config) }
            callback(config.timeDifference ?: 0)
        }
    }

    override fun getNearbyStops(callback: (List<Stop>, Error?) -> Unit) = query({
        // Fine location permission is checked before any location is read.
        if (ctx.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED)
            fail(ErrorCode.MissingLocationPermission)
        val manager = ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
        // Takes the last known fix of every enabled provider and uses the newest by time. If there
        // is no fix at all, the error is CouldNotGetCurrentPosition.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            ?: fail(ErrorCode.CouldNotGetCurrentPosition)
        // An empty stop list from the server is reported as NoStopsNearby. On any error the
        // callback gets an empty list.
        NearbyRequest(Coordinate(location.latitude, location.longitude)).run(config, token()).stops
            .ifEmpty { fail(ErrorCode.NoStopsNearby) }
    }) { stops, error -> callback(stops.orEmpty(), error) }

    override fun getMyTickets(from: String, to: String, index: Int, maxNumber: Int, callback: (List<MyTicket>, Error?) -> Unit) =
        query({ MyTicketsRequest(from, to, index, maxNumber).run(config, token()).myTickets }) { tickets, error ->
            callback(tickets.orEmpty(), error)
        }

    /**
     * The order window id is handed back with the result, so each reply can be matched to its
     * request.
     */
    override fun getMyTickets(orderWindowId: Long, callback: (List<MyTicket>, Long, Error?) -> Unit) =
        query({ MyTicketsRequest(orderWindowId).run(config, token()).myTickets }) { tickets, error ->
            callback(tickets.orEmpty(), orderWindowId, error)
        }

    /**
     * On error the callback gets a default CiBoTicketDetails with zero ids and prices and empty
     * strings and lists.
     */
    override fun getCiBoTicketDetails(ticketOrderID: Long, callback: (CiBoTicketDetails, Error?) -> Unit) =
        query({ CiBoTicketDetailsRequest(ticketOrderID).run(config, token()).details }) { details, error ->
            callback(details ?: CiBoTicketDetails(), error)
        }

    override fun getBestPrice(from: String, to: String, callback: (List<BestPriceResult>, Error?) -> Unit) =
        query({ BestPriceRequest(from, to).run(config, token()).results }) { results, error ->
            callback(results.orEmpty(), error)
        }

    override fun getOrderWindows(callback: (List<OrderWindow>, Error?) -> Unit) =
        query({ OrderWindowsRequest().run(config, token()).orderWindows }) { windows, error ->
            callback(windows.orEmpty(), error)
        }

    override fun getTicketDetails(ticketId: Long, callback: (MyTicket?, Error?) -> Unit) =
        query({ TicketDetailsRequest(ticketId).run(config, token()).myTicket }, callback)

    /**
     * Supervision starts with the Resume action only when a ticket exists and no supervisor is
     * running. The callback reports whether a trip exists.
     */
    override fun resumeCurrentTrip(callback: ((Boolean) -> Unit)?) {
        val ticket = currentTicket
        if (ticket != null && supervisor == null) startSupervision(ticket, listOf(Event.Action.Resume))
        callback?.invoke(ticket != null)
    }

    override fun checkIn(withData: CheckInData) {
        // A second check-in returns at once while one is running. The finally block clears the
        // flag after both success and failure.
        if (storage.isCheckInRunning) return
        storage.isCheckInRunning = true
        scope.launch {
            try {
                val token = token(ErrorLocation.CheckIn)
                // The checks run in this order: token, no active trip, then area of validity. The
                // first one that fails decides the reported error.
                if (isCheckedIn()) fail(ErrorCode.ActiveCheckIn, ErrorLocation.CheckIn)
                if (!isAllowed(withData.toStopInfo())) fail(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckIn)
                val payload = withData.toCheckInPayload(
                    listOf(net.belteria.cibo.http.cibo.CommonOption("app_name", config.appName))
                )
                val response = CheckInRequest().run(config, token, payload)
                // If no Ticket can be built from the response, the result is InvalidResponse and
                // nothing is stored.
                val ticket = Ticket.fromCheckInResponse(response) ?: fail(ErrorCode.InvalidResponse, ErrorLocation.CheckIn)
                // The trip keeps the token used at check-in. Cancel and check-out send that token
                // before falling back to the currently stored one.
                storage.currentTrip = CurrentTrip(payload, response, token = token)
                storage.lastCheckIn = payload
                // This must come after the trip is stored, because startSupervision reads the trip
                // from storage and returns without it.
                startSupervision(ticket, listOf(Event.Action.CheckIn, Event.Action.Start))
                delegates().forEach { it.onDidCheckIn(withData, ticket) }
            } catch (f: CiCoRequest.Failure) {
                delegates().forEach { it.onCheckInFailed(f.error) }
            } finally {
                storage.isCheckInRunning = false
            }
        }
    }

    override fun cancelCheckIn(callback: (Error?) -> Unit) = query({
        // Without a trip the error is NoActiveCheckIn. A trip without a tripId sends an empty id.
        val trip = storage.currentTrip ?: fail(ErrorCode.NoActiveCheckIn)
        CancelRequest().run(config, trip.token ?: token(), CancelRequest.Payload(trip.ticket.tripId ?: ""))
        endTrip()
    }) { _, error -> callback(error) }

    override fun checkOut(stop: Stop) = checkOut(CheckOutType.User, stop)

    override fun checkOut() = checkOut(CheckOutType.User, null)

    /**
     * The user's own check-out must be at a stop the area of validity allows; a rule's is not held.
     */
    private fun checkOut(type: CheckOutType, stop: Stop?) {
        // Same guard as check-in: a check-out arriving while another runs, including a forced one
        // from a rule, is dropped.
        if (storage.isCheckOutRunning) return
        storage.isCheckOutRunning = true
        scope.launch {
            try {
                val trip = storage.currentTrip ?: fail(ErrorCode.NoActiveCheckIn, ErrorLocation.CheckOut)
                // Only a user check-out that names a stop is checked against the area. Without a
                // stop the check is skipped.
                if (type == CheckOutType.User && stop?.let { isAllowed(it.toStopInfo()) } == false)
                    fail(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut)
                val payload = CheckOutRequest.Payload(trip.ticket.tripId ?: "", type, stop?.name, stop?.globalId, listOfNotNull(stop?.wgs84))
                // endTrip runs only after the server has answered. A failed request leaves the
                // trip and its supervision in place.
                val response = CheckOutRequest().run(config, trip.token ?: token(ErrorLocation.CheckOut), payload)
                endTrip()
                val data = CheckOutData(response.tripId, response.price, type, stop)
                // Delegates receive the check-out result together with the check-in data of the
                // trip that just ended.
                delegates().forEach { it.onDidCheckOut(data, CheckInData.fromCheckInPayload(trip.checkIn)) }
            } catch (f: CiCoRequest.Failure) {
                delegates().forEach { it.onCheckOutFailed(f.error) }
            } finally {
                storage.isCheckOutRunning = false
            }
        }
    }

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        // With no active supervisor the action is ignored.
        supervisor?.handleNotificationAction(notificationCode, actionCode)?.let(::onRuleResult)
    }

    private fun startSupervision(ticket: Ticket, actions: List<Event.Action>) {
        val trip = storage.currentTrip ?: return
        // The rules come from the configuration's factory for this ticket. Each rule result
        // returns through onRuleResult.
        supervisor = Supervisor(ctx, config, config.rulesFactory(ticket, config), trip.token, ::onRuleResult).apply {
            start(CheckInData.fromCheckInPayload(trip.checkIn).toStopInfo(), actions)
        }
    }

    /**
     * The rule's notification is shown; a forced one checks out with the rule's type and stop.
     */
    private fun onRuleResult(result: Rule.Result) {
        val notification = result.notification ?: return
        notificationHelper.displayNotification(notification)
        // A forced check-out uses the rule's own stop and falls back to the notification's stop.
        // Because it goes through checkOut, the running flag can drop it.
        if (notification.isForcedCheckOut) checkOut(result.checkOutType, result.checkOutStop?.toStop() ?: notification.stop)
    }

    private fun endTrip() {
        supervisor?.stop()
        supervisor = null
        // Clearing the trip makes isCheckedIn false and currentTicket null.
        storage.currentTrip = null
    }
}
