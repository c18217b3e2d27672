/*
 * Wraps a local Controller so that check-in, check-out, cancel, resume and notification-action
 * calls run on the controller held by a bound ForegroundService, while reads and ticket queries go
 * straight to the wrapped controller. startService binds and starts the service and stores the
 * work as a one-shot callback, which onServiceConnected runs once the binder arrives; if the
 * service is already bound, the work runs at once. The proxy registers itself as a delegate of the
 * wrapped controller and of the service's controller, and relays each event to its own delegate
 * set. stopService detaches the proxy, stops the service and unbinds.
 */
package net.belteria.cibo.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder

import net.belteria.cibo.BestPriceResult
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.CiBoTicketDetails
import net.belteria.cibo.Controller
import net.belteria.cibo.Error
import net.belteria.cibo.MyTicket
import net.belteria.cibo.Notification
import net.belteria.cibo.OrderWindow
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration

/**
 * All communication with the controller instance runs through the proxy and is
 * executed while the service is running.
 */
internal class Proxy(private val controller: Controller, private val config: Configuration, private val ctx: Context) : Controller by controller, Controller.Delegate
{
    // Delegates registered with the proxy itself, not with the wrapped controller, because
    // addDelegate and removeDelegate are overridden; each relayed event is forwarded to all of
    // them.
    private val delegates = mutableSetOf<Controller.Delegate>()

    // Binding state shared by startService, stopService and the routed calls; service stays null
    // until the binder is delivered and again after a disconnect.
    private val connection = object : ServiceConnection
    {
        var service: ForegroundService? = null
        var isBound: Boolean = false
        // Holds one pending action; a startService call made before the connection arrives
        // replaces any earlier one.
        var callback: (() -> Unit)? = null

        override fun onServiceConnected(name: ComponentName?, service: IBinder?)
        {
            val binder = service as? ForegroundService.LocalBinder
            val foregroundService = binder?.service
            val controller = foregroundService?.controller

            // Removes the delegates the service's controller already had, so the proxy is its only
            // listener and outside delegates hear events only through the proxy's relay.
            controller?.delegates()?.forEach { controller.removeDelegate(it) }
            controller?.addDelegate(this@Proxy)

            this.service = foregroundService
            this.isBound = true
            // Runs only after service is stored, so the pending lambda's lookup of
            // connection.service finds the controller; clearing it afterwards stops a later
            // reconnect from replaying the action.
            this.callback?.invoke()
            this.callback = null
        }

        override fun onServiceDisconnected(name: ComponentName?)
        {
            // Routed calls become no-ops until a new connection; any pending callback is left in
            // place.
            this.service = null
            this.isBound = false
        }
    }

    init
    {
        // Listening from construction lets events of the wrapped controller reach delegates even
        // before any service is bound.
        this.controller.addDelegate(this)
    }

    // run { Unit } discards the Boolean from the set so the override returns Unit; adding the same
    // delegate twice keeps one entry.
    override fun addDelegate(delegate: Controller.Delegate) =
        this.delegates.add(delegate).run { Unit }

    override fun removeDelegate(delegate: Controller.Delegate) =
        this.delegates.remove(delegate).run { Unit }

    override fun delegates(): Set<Controller.Delegate> =
        this.delegates.toSet()

    override fun setAccessToken(accessToken: String, expiresIn: Long) =
        controller.setAccessToken(accessToken, expiresIn)

    override fun deleteAccessToken() =
        controller.deleteAccessToken()

    override val accessToken: String
        get() = controller.accessToken

    override fun checkIn(withData: CheckInData)
    {
        // When the service is not yet bound, this lambda runs later from onServiceConnected; if
        // connection.service is still null, the elvis yields Unit and no check-in is sent.
        val start = { this.connection.service?.controller?.checkIn(withData) ?: Unit }
        this.startService(start)
    }

    override fun checkOut()
    {
        // Without an active check-in, no service is started and nothing is sent.
        if (!this.controller.isCheckedIn()) return
        this.startService { this.connection.service?.controller?.checkOut() ?: Unit }
    }

    override fun checkOut(stop: Stop)
    {
        if (!this.controller.isCheckedIn()) return
        this.startService { this.connection.service?.controller?.checkOut(stop) ?: Unit }
    }

    override fun isCheckedIn(): Boolean =
        this.controller.isCheckedIn()

    override fun cancelCheckIn(callback: (Error?) -> Unit)
    {
        // Without an active check-in, this returns without ever invoking callback, unlike
        // resumeCurrentTrip, which reports false.
        if (!this.controller.isCheckedIn()) return
        val start = {
            this.connection.service?.controller?.cancelCheckIn {
                // Once the trip is cancelled, the service is stopped before the caller hears of it.
                error -> if(!this.controller.isCheckedIn()) this.stopService(); callback(error)
            } ?: Unit
        }
        this.startService(start)
    }

    override fun resumeCurrentTrip(callback: ((Boolean) -> Unit)?)
    {
        // With no active trip, the caller gets false at once and no service is started.
        if (!this.controller.isCheckedIn())
        {
            callback?.invoke(false)
            return
        }
        val start = {
            this.connection.service?.controller?.resumeCurrentTrip {
                // A failed resume stops the service before the caller is told; a successful one
                // leaves it running for the trip.
                success -> if(!success) this.stopService(); callback?.invoke(success)
            } ?: Unit
        }
        this.startService(start)
    }

    override fun getServerTimeDifference(callback: (Int) -> Unit) =
        this.controller.getServerTimeDifference(callback)

    override fun getNearbyStops(callback: (List<Stop>, Error?) -> Unit)
    {
        val controller = this.connection.service?.controller

        // Prefers the bound service's controller and falls back to the wrapped one when no service
        // is connected.
        controller?.let { it.getNearbyStops(callback) } ?: this.controller.getNearbyStops(callback)
    }

    override val currentCheckInData: CheckInData?
        get() = this.controller.currentCheckInData

    override val currentTicket: Ticket?
        get() = this.controller.currentTicket

    override fun getOrderWindows(callback: (List<OrderWindow>, Error?) -> Unit) =
        this.controller.getOrderWindows(callback)

    override fun getMyTickets(orderWindowId: Long, callback: (List<MyTicket>, Long, Error?) -> Unit) =
        this.controller.getMyTickets(orderWindowId, callback)

    override fun getMyTickets(from: String, to: String, index: Int, maxNumber: Int, callback: (List<MyTicket>, Error?) -> Unit) =
        this.controller.getMyTickets(from, to, index, maxNumber, callback)

    override fun getBestPrice(from: String, to: String, callback: (List<BestPriceResult>, Error?) -> Unit) =
        this.controller.getBestPrice(from, to, callback)

    override fun getCiBoTicketDetails(ticketOrderID: Long, callback: (CiBoTicketDetails, Error?) -> Unit) =
        this.controller.getCiBoTicketDetails(ticketOrderID, callback)

    override fun getTicketDetails(ticketId: Long, callback: (MyTicket?, Error?) -> Unit) =
        this.controller.getTicketDetails(ticketId, callback)

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int)
    {
        if (!this.isCheckedIn()) return
        this.startService { this.connection.service?.controller?.handleNotificationAction(notificationCode, actionCode) }
    }

    @Deprecated(message = "This information has been deprecated in favor of `ControllerFactory.getLogFilePaths()` which provides all available logfiles.", replaceWith = ReplaceWith("ControllerFactory.getLogFilePaths"))
    override val logFilePath: String
        get() = this.controller.logFilePath

    /**
     * Override the Controller.Delegate.onDidCheckIn-callback to set the Foreground Service Notification.
     */
    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket)
    {
        // The service notification is refreshed once, before the delegates hear of the check-in.
        this.updateServiceNotification(forRequest, ticket)
        // The notification refresh does nothing while no service is bound.
        this.delegates.forEach {
            it.onDidCheckIn(forRequest, ticket)
        }
    }

    override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData)
    {
        // The service is stopped and unbound before delegates hear of the check-out.
        this.stopService()
        this.delegates.forEach { it.onDidCheckOut(data, checkInData) }
    }

    override fun onCheckOutFailed(error: Error)
    {
        // The service is stopped only once the controller no longer reports a check-in, so a
        // failed check-out during an active trip keeps it running.
        if(!this.isCheckedIn()) this.stopService()
        this.delegates.forEach { it.onCheckOutFailed(error) }
    }

    override fun onCheckInFailed(error: Error)
    {
        if(!this.isCheckedIn()) this.stopService()
        this.delegates.forEach { it.onCheckInFailed(error) }
    }

    override fun onDisplayNotification(notification: Notification)
    {
        this.delegates.forEach { it.onDisplayNotification(notification) }
    }

    override fun onDidLogin()
    {
        this.delegates.forEach { it.onDidLogin() }
    }

    override fun onLoginFailed(error: Error)
    {
        this.delegates.forEach { it.onLoginFailed(error) }
    }

    override fun onDidLogout()
    {
        this.delegates.forEach { it.onDidLogout() }
    }

    private fun updateServiceNotification(checkInData: CheckInData, ticket: Ticket)
    {
        this.connection.service?.updateServiceNotification {
                // The service passes in the context and builder; the text comes from the global
                // defaultServiceNotificationBuilder, so replacing that var changes this
                // notification.
                c, builder -> defaultServiceNotificationBuilder.buildUserCheckedInNotification(c, checkInData, ticket, builder)
        }
    }

    private fun startService(callback: () -> Unit)
    {
        val intent = Intent(ctx, ForegroundService::class.java)
        // Configuration reaches the service as the extras "url", "organization" and "client".
        intent.putExtra("url", config.baseUrl)
        intent.putExtra("organization", config.organization)
        intent.putExtra("client", config.client)

        // The service is both bound and started: binding delivers the connection callback, and the
        // started state keeps it running until it is explicitly stopped.
        if (!connection.isBound)
        {
            connection.callback = callback
            ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            /**
             * Android O and later use startForegroundService.
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }
        else
        {
            // Re-registers the proxy with the service's controller and runs the work immediately
            // on the calling thread.
            this.connection.service?.controller?.addDelegate(this)
            callback()
        }
    }

    private fun stopService()
    {
        // Detaching first means the proxy no longer receives events from that controller while it
        // shuts down.
        this.connection.service?.controller?.removeDelegate(this)
        this.connection.service?.stop()
        // isBound is cleared here because Android calls onServiceDisconnected only for unexpected
        // loss, not for unbindService; runCatching absorbs the exception unbindService throws for
        // a connection that is not registered.
        if (this.connection.isBound)
        {
            this.connection.isBound = false
            kotlin.runCatching { ctx.unbindService(connection) }
        }
    }
}
