/*
 * Wraps a Controller in callback-style calls: each method starts a coroutine in GlobalScope, runs
 * the matching ctl operation there, then switches to mainDispatcher to hand the outcome to the
 * caller's callback. Calls that return data get a Pair from ctl and pass its two halves to the
 * callback as separate arguments. The read-only properties forward straight to ctl. Each launch is
 * independent and nothing here serializes them, so two calls made back to back may finish in
 * either order.
 */
package net.belteria.push

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.belteria.common.error.BelteriaError
import net.belteria.common.util.concurrent.mainDispatcher
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import net.belteria.push.data.Profile

/**
 * Holds no state of its own beyond ctl, so every result and every property value comes from that
 * Controller.
 */
class CallbackController(private val ctl: Controller) {

    /**
     * Uses a custom getter, so each read goes back to ctl instead of copying the value once at
     * construction.
     */
    val profile: Profile
        get() = ctl.profile
    val baseurl: String
        get() = ctl.baseurl
    val subscriptionServiceBaseUrl: String
        get() = ctl.subscriptionServiceBaseUrl
    val logFilePath: String
        get() = ctl.logFilePath
    val channel: String
        get() = ctl.channel

    /**
     * Returns at once; the token is registered later on a coroutine, and the callback always
     * receives a BelteriaError value because its parameter type is non-null.
     */
    fun register(token: String, callback: (BelteriaError) -> Unit) {
        // The Job from launch is discarded, so a caller cannot cancel or await the work. If the
        // ctl call throws, the withContext step is never reached and the callback does not run.
        GlobalScope.launch {
            val e = ctl.register(token)
            // Delivers the result on the main dispatcher, so callback code may touch state that
            // must be used from that thread.
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    fun setPushActive(isActive: Boolean, callback: (BelteriaError) -> Unit) {
        GlobalScope.launch {
            val e = ctl.setPushActive(isActive)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    fun updateToken(newToken: String, callback: (BelteriaError) -> Unit) {
        GlobalScope.launch {
            val e = ctl.updateToken(newToken)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    fun subscribeLine(line: NotificationLine, callback: (BelteriaError) -> Unit) {
        GlobalScope.launch {
            val e = ctl.subscribeLine(line)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    /**
     * Passes the whole list to ctl in one call and reports a single error for the batch, unlike
     * subscribeLine, which handles one line.
     */
    fun subscribeLines(
        lines: List<NotificationLine>, callback: (BelteriaError) -> Unit
    ) {
        GlobalScope.launch {
            val e = ctl.subscribeLines(lines)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    /**
     * The list argument is nullable, so callbacks must handle a null list alongside the error
     * value.
     */
    fun getSubscribedLines(
        callback: (BelteriaError, List<NotificationLine>?) -> Unit
    ) {
        GlobalScope.launch {
            val result = ctl.getSubscribedLines()
            withContext(mainDispatcher) {
                callback(result.first, result.second)
            }
        }
    }

    /**
     * Lines are removed by Long ids, not by the NotificationLine objects that subscribeLine takes.
     */
    fun unsubscribeLines(
        ids: List<Long>, callback: (BelteriaError) -> Unit
    ) {
        GlobalScope.launch {
            val e = ctl.unsubscribeLines(ids)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    fun subscribeStop(
        stop: NotificationStop, callback: (BelteriaError) -> Unit
    ) {
        GlobalScope.launch {
            val e = ctl.subscribeStop(stop)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    fun subscribeStops(
        stops: List<NotificationStop>, callback: (BelteriaError) -> Unit
    ) {
        GlobalScope.launch {
            val e = ctl.subscribeStops(stops)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    fun getSubscribedStops(
        callback: (BelteriaError, List<NotificationStop>?) -> Unit
    ) {
        GlobalScope.launch {
            val result = ctl.getSubscribedStops()
            withContext(mainDispatcher) {
                callback(result.first, result.second)
            }
        }
    }

    fun unsubscribeStops(
        ids: List<Long>, callback: (BelteriaError) -> Unit
    ) {
        GlobalScope.launch {
            val e = ctl.unsubscribeStops(ids)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    /**
     * Trips and connections share the type NotificationConnectionOrTrip; this method routes to
     * ctl.subscribeTrip, while subscribeConnection routes to ctl.subscribeConnection.
     */
    fun subscribeTrip(
        connection: NotificationConnectionOrTrip,
        callback: (BelteriaError) -> Unit
    ) {
        GlobalScope.launch {
            val e = ctl.subscribeTrip(connection)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    fun getSubscribedTrips(
        callback: (BelteriaError, List<NotificationConnectionOrTrip>?) -> Unit
    ) {
        GlobalScope.launch {
            val result = ctl.getSubscribedTrips()
            withContext(mainDispatcher) {
                callback(result.first, result.second)
            }
        }
    }

    fun unsubscribeTrips(
        ids: List<Long>, callback: (BelteriaError) -> Unit
    ) {
        GlobalScope.launch {
            val e = ctl.unsubscribeTrips(ids)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    fun subscribeConnection(
        connection: NotificationConnectionOrTrip, callback: (BelteriaError) -> Unit
    ) {
        GlobalScope.launch {
            val e = ctl.subscribeConnection(connection)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    fun getSubscribedConnections(
        callback: (BelteriaError, List<NotificationConnectionOrTrip>?) -> Unit
    ) {
        GlobalScope.launch {
            val result = ctl.getSubscribedConnections()
            withContext(mainDispatcher) {
                callback(result.first, result.second)
            }
        }
    }

    fun unsubscribeConnections(
        ids: List<Long>, callback: (BelteriaError) -> Unit
    ) {
        GlobalScope.launch {
            val e = ctl.unsubscribeConnections(ids)
            withContext(mainDispatcher) {
                callback(e)
            }
        }
    }

    /**
     * The callback gets the error together with the Boolean that ctl returns as the second half of
     * its pair.
     */
    fun deleteProfileSubscription(
        callback: (BelteriaError, Boolean) -> Unit
    ) {
        GlobalScope.launch {
            val result = ctl.deleteProfileSubscription()
            withContext(mainDispatcher) {
                callback(result.first, result.second)
            }
        }
    }
}
