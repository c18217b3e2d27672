/*
 * Connects a Flutter plugin to a bound NavigationService. Each command is forwarded straight to
 * the service once it is bound. Before that, the connector records the journey, debug flag and EFA
 * value, then starts and binds the service with an intent keyed by the requested action, so the
 * connection callback can replay the request. Service events reach this class through
 * NavigationListener, are converted to JSON and are pushed to the EventChannel sink. mainActivity
 * must be set before starting or resuming, because both dereference it with !!.
 */
package net.belteria.navigation_plugin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import io.flutter.plugin.common.EventChannel
import net.belteria.common.util.DateTime
import net.belteria.navigation.NavigationFactory
import net.belteria.navigation.data.NavigationActionError
import net.belteria.navigation.data.NavigationAssistant
import net.belteria.navigation.data.NavigationNewRequestReason
import net.belteria.navigation.data.NavigationState
import net.belteria.navigation.interfaces.NavigationListener

class NavigationLibConnector : NavigationListener {

    /**
     * Context used to start, bind and unbind the service; its class name is also sent in the start
     * intent.
     */
    var mainActivity: Activity? = null
    var activity: Activity? = null
    /**
     * Receives every JSON event; while it is null, events are dropped.
     */
    var eventSink: EventChannel.EventSink? = null

    private var navigationService: NavigationService? = null
    /**
     * Set only in onServiceConnected. It decides whether commands go straight to the service and
     * whether stopService unbinds.
     */
    private var isServiceBound = false
    private var isDebugModeActive: Boolean = false
    /**
     * Kept so the EFA value can be applied to a service that connects later.
     */
    private var efaLib: String? = null
    /**
     * A null value means no navigation is pending. The connection callback treats it as a stop
     * request.
     */
    private var lastJourneyJson: String? = null

    /**
     * On connect, registers this listener, sends the cached EFA, and replays the last journey.
     * These were cached because calls made before binding only reach a null service. A stop that
     * came before the connection cleared the journey, so the binding ends here instead.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast assumes the service is a local NavigationService.LocalBinder; any other
            // binder throws ClassCastException.
            val binder = service as NavigationService.LocalBinder
            navigationService = binder.service
            isServiceBound = true
            navigationService?.setListener(this@NavigationLibConnector)
            if (lastJourneyJson == null) return stopService()

            if (efaLib != null) {
                navigationService?.setEfa(efaLib!!)
            }

            // These are the extra keys that startNavigation and resumeTracking put on the start
            // intent.
            val latestAction = navigationService?.latestAction
            // Any other latestAction replays nothing, although the listener and EFA value have
            // already been set.
            if (latestAction == NavigationService.RESUME_NAVIGATION) {
                if (lastJourneyJson != null) {
                    navigationService?.resumeTracking(lastJourneyJson!!, isDebugModeActive)
                }
            } else if (latestAction == NavigationService.START_NAVIGATION) {
                if (lastJourneyJson != null) {
                    navigationService?.startNavigation(lastJourneyJson!!, isDebugModeActive)
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {

            // Only the listener and the bound flag are reset here; the service reference is kept
            // until stopService clears it.
            navigationService?.removeListener()
            isServiceBound = false
        }
    }

    fun startNavigation(journeyJson: String, isDebugMode: Boolean) {
        lastJourneyJson = journeyJson
        isDebugModeActive = isDebugMode
        // Once bound, commands skip the intent path. This is why lastJourneyJson is still updated
        // first, ready for a later reconnect.
        if (isServiceBound) {
            navigationService?.startNavigation(journeyJson, isDebugMode)
            return
        }

        val startIntent = Intent(mainActivity, NavigationService::class.java)
        startIntent.putExtra(NavigationService.START_NAVIGATION, "")
        // Throws NullPointerException if mainActivity was never set.
        startIntent.putExtra(NavigationService.ACTIVITY_CLASS_NAME, mainActivity!!.javaClass.name)

        // From Android 8.0 onward, apps in the background must use startForegroundService to start
        // a service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainActivity?.startForegroundService(startIntent)
        } else {
            mainActivity?.startService(startIntent)
        }

        // With BIND_AUTO_CREATE, onServiceConnected runs later and replays the cached request.
        mainActivity?.bindService(startIntent, connection, Context.BIND_AUTO_CREATE)
    }

    fun stopNavigation() {
        // If the service is not bound yet, this call does nothing. stopService then clears the
        // cached journey, so the pending connection unbinds instead of starting.
        navigationService?.stopNavigation()
        stopService()
    }

    fun triggerStopRadar(value: Int) {
        // Ignored while no service is bound; unlike the EFA value, it is not cached.
        navigationService?.triggerStopRadar(value)
    }

    fun setEfa(efa: String) {
        // Cached first, so a service that connects later also receives the value.
        efaLib = efa
        navigationService?.setEfa(efa)
    }

    fun getNavigationActions(): String? {
        // Returns null while no service is bound.
        return navigationService?.getNavigationActions()
    }

    fun recalculateFromCoordinate(lat: Double, lon: Double) {
        navigationService?.recalculateFromCoordinate(lat, lon)
    }

    fun getLogfilePath(): List<String> {
        // Gives an empty list when there is no activity context to resolve paths from.
        if (mainActivity?.applicationContext == null) return emptyList()
        return NavigationFactory.getLogFilePaths(mainActivity!!.applicationContext)
    }

    fun setConsoleLoggingEnabled(value: Boolean) {
        NavigationFactory.setConsoleLoggingEnabled(value)
    }

    fun navigationActionCallback(value: NavigationAssistant) {
        navigationService?.navigationActionCallback(value)
    }

    fun resumeTracking(journeyJson: String, isDebugMode: Boolean): Unit {
        lastJourneyJson = journeyJson
        isDebugModeActive = isDebugMode
        if (isServiceBound) {
            navigationService?.resumeTracking(journeyJson, isDebugMode)
            return
        }

        // Works the same way as startNavigation but uses the resume key. Here the bind is
        // requested before the service is started.
        val startIntent = Intent(mainActivity, NavigationService::class.java)
        startIntent.putExtra(NavigationService.RESUME_NAVIGATION, "")
        startIntent.putExtra(NavigationService.ACTIVITY_CLASS_NAME, mainActivity!!.javaClass.name)

        mainActivity?.bindService(startIntent, connection, Context.BIND_AUTO_CREATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mainActivity?.startForegroundService(startIntent)
        } else {
            mainActivity?.startService(startIntent)
        }
    }

    private fun handleData(data: String): Unit {
        // Data arriving while no sink is attached is lost, not queued.
        if (eventSink != null) {
            eventSink!!.success(data);
        }
    }

    override fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Double) {
        handleData(JsonConverterHelper.convertLocationParametersToJson(latitude, longitude, accuracy));
    }

    override fun onActionError(type: NavigationActionError) {
        handleData(JsonConverterHelper.convertActionErrorToJson(type));
    }

    override fun onVehicleInfoUpdate(serviceList: List<String>) {
        handleData(JsonConverterHelper.convertVehicleInfoParametersToJson(serviceList));
    }

    override fun onVehicleInfoResponse(successful: Boolean, code: Int) {
        handleData(JsonConverterHelper.convertVehicleInfoResponseToJson(successful, code));
    }

    override fun onPositionUncleared(navigationActionString: String) {
        handleData(JsonConverterHelper.convertPositionUnclearedToJson(navigationActionString));
    }

    override fun onStateChange(
            legIndex: Int,
            index: Int,
            globalId: String,
            navigationState: NavigationState?,
            currentEntryName: String?,
            currentEntryTime: DateTime?,
            currentTransportationName: String?,
            nextEntryName: String?,
            nextEntryTime: DateTime?
    ) {
        // Only the indices, global id and state are sent. The entry names, times and
        // transportation name are dropped.
        handleData(JsonConverterHelper.convertStateParametersToJson(index, legIndex, globalId, navigationState))
    }

    override fun onStopNavigation() {
        // The binding is released first, then the stop event is sent to Flutter.
        stopService()
        handleData(JsonConverterHelper.convertStopNavigationToJson());
    }

    override fun onNewRequest(originalJson: String, newRequestReason: NavigationNewRequestReason) {
        handleData(JsonConverterHelper.convertNewRequestToJson(originalJson, newRequestReason));
    }

    /**
     * Unbinds only while bound, because unbindService throws for a connection that is not
     * registered. Clearing the reference turns later service calls into no-ops until the next
     * bind, and clearing the journey keeps a pending connection from replaying it.
     */
    fun stopService() {
        lastJourneyJson = null
        if (isServiceBound) {
            mainActivity?.unbindService(connection)
            isServiceBound = false
        }

        if (navigationService != null) {
            // Asks the service to stop itself before the reference is dropped, so later calls
            // become no-ops.
            navigationService?.stopService()
            navigationService = null
        }
    }
}
