// Stand-in for the Android system's part that Robolectric leaves to the caller (services, permissions,
// GPS fixes, notifications, foreground/background, the main loop) and for the Dart side's end of the channels.
package standin

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedMessageQueue

/**
 * Starts [call] with a callback and runs the main looper, its clock moving along, until the callback has
 * answered; after [timeoutMillis] gives [onTimeout].
 */
fun <T> awaitMain(
    timeoutMillis: Long = 10_000,
    onTimeout: () -> T = { error("no answer in $timeoutMillis ms") },
    call: ((T) -> Unit) -> Unit
): T {
    val answers = mutableListOf<T>()
    call { answers += it }
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (answers.isEmpty()) {
        if (System.currentTimeMillis() >= deadline) return onTimeout()
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }
    return answers[0]
}

class Host(private val activityClass: Class<out FlutterActivity>) {

    /** A channel's error reply or error event. */
    data class Error(val code: String, val message: String?, val details: Any?)

    object NoReply {
        override fun toString() = "(none)"
    }

    val app = RuntimeEnvironment.getApplication()!!
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private val sticky = mutableSetOf<Class<out Service>>()
    private val connected = mutableMapOf<ServiceConnection, ServiceController<out Service>>()
    private val listeners = mutableMapOf<String, (Any?) -> Unit>()
    private var startId = 0
    private var activityController: ActivityController<out FlutterActivity>? = null

    /** Every notification posted so far, in order; a re-post is a new entry. */
    val notifications = mutableListOf<Notification>()
    var onNotification: (Notification) -> Unit = {}

    val activity get() = activityController!!.get()

    init {
        // Robolectric would answer bindService itself with no binder; the host connects instead.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services?.forEach {
            shadowOf(app).declareComponentUnbindable(ComponentName(app.packageName, it.name))
        }
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    fun launch(): FlutterActivity {
        activityController = Robolectric.buildActivity(activityClass).setup()
        listeners.forEach { (channel, onEvent) -> subscribe(channel, onEvent) }
        pump()
        return activity
    }

    /** Listens on an event channel now and after each launch; a channel no plugin serves is skipped. */
    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        listeners[channel] = onEvent
        if (activityController != null) subscribe(channel, onEvent)
    }

    private fun subscribe(channel: String, onEvent: (Any?) -> Unit) = runCatching {
        activity.flutterEngine.dartExecutor.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                onEvent(Error(errorCode, errorMessage, errorDetails))
        })
    }

    /** Returns the reply, an [Error], "notImplemented" or, after three seconds without one, [NoReply]. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? = awaitMain<Any?>(3000, { NoReply }) { reply ->
        activity.flutterEngine.dartExecutor.invokeMethod(channel, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = reply(result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                reply(Error(errorCode, errorMessage, errorDetails))
            override fun notImplemented() = reply("notImplemented")
        })
    }.also { pump() }

    fun grant() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS
    )

    /** A GPS fix a second after the last: speed in m/s, accuracy in metres. */
    fun location(lat: Double, lon: Double, speed: Float = 0f, accuracy: Float = 10f, mock: Boolean = false) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.speed = speed
            this.accuracy = accuracy
            isMock = mock
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        manager.simulateLocation(fix)
        pump()
    }

    /** Lets background work run for [seconds] of real time, the main looper's clock moving along. */
    fun wait(seconds: Double) {
        var left = (seconds * 1000).toLong()
        while (left > 0) {
            val step = minOf(left, 50L)
            Thread.sleep(step)
            serve()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
        pump()
    }

    /** Taps the latest notification still shown. */
    fun tap() = fire(shown().last().contentIntent)

    /** Presses action [n] (from 0) of the latest notification that has actions. */
    fun press(n: Int) = fire(shown().last { !it.actions.isNullOrEmpty() }.actions[n].actionIntent)

    private fun shown(): List<Notification> {
        val active = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        return notifications.filter { n -> active.any { it === n } }
    }

    private fun fire(intent: PendingIntent) {
        val shadow = shadowOf(intent)
        when {
            // MainActivity is singleTop and running: Android hands the intent to onNewIntent.
            shadow.isActivity -> activityController!!.newIntent(shadow.savedIntent)
            shadow.isBroadcast -> shadow.savedIntent.let {
                (Class.forName(it.component!!.className).getDeclaredConstructor().newInstance() as BroadcastReceiver)
                    .onReceive(app, it)
            }
            else -> intent.send()
        }
        pump()
    }

    fun background() = importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)

    fun foreground() = importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)

    private fun importance(value: Int) {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null).apply { importance = value }
        ))
        pump()
    }

    fun destroy() {
        activityController?.pause()?.stop()?.destroy()
        pump()
    }

    /** Ends the process: the activity and the services go; running sticky ones come back with a null intent. */
    fun restart(): FlutterActivity {
        destroy()
        val restarted = services.keys.filter { it in sticky }
        connected.keys.forEach { app.unbindService(it) }
        connected.clear()
        services.values.forEach { it.destroy() }
        services.clear()
        // the process's pending main-thread work and location requests go with it
        Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).reset()
        app.getSystemService(LocationManager::class.java)!!.let { lm -> shadowOf(lm).locationUpdateListeners.forEach(lm::removeUpdates) }
        restarted.forEach { start(it.asSubclass(Service::class.java), null) }
        return launch()
    }

    /** Delivers start commands, then connections; destroys stopped services; runs the main looper. */
    private fun pump() {
        do {
            serve()
            shadowOf(Looper.getMainLooper()).idle()
        } while (shadowOf(app).peekNextStartedService() != null)
        scan()
    }

    private fun scan() {
        val active = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        active.filter { n -> notifications.none { it === n } }.forEach {
            notifications += it
            onNotification(it)
        }
    }

    private fun serve() {
        var started: ServiceController<out Service>? = null
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // a stopped service started anew was unbound in between (a new bind hides the unbind): it goes
            services[cls]?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { old ->
                connected.values.removeAll { it === old }
                services.remove(cls)!!.destroy()
            }
            started = start(cls, intent)
            scan()
        }
        // The app binds the service it starts; a connection goes to the one started with it.
        val live = shadowOf(app).boundServiceConnections.toSet()
        connected.keys.retainAll(live)
        (live - connected.keys).forEach { connection ->
            val controller = started ?: services.values.last()
            connected[connection] = controller
            val service = controller.get()
            connection.onServiceConnected(ComponentName(app, service.javaClass), service.onBind(controller.intent))
        }
        services.values.removeAll { controller ->
            val stopped = shadowOf(controller.get()).isStoppedBySelf && connected.values.none { it === controller }
            if (stopped) controller.destroy()
            stopped
        }
    }

    private fun start(cls: Class<out Service>, intent: Intent?): ServiceController<out Service> {
        val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
        if (controller.get().onStartCommand(intent, 0, ++startId) == Service.START_STICKY) sticky += cls
        return controller
    }
}
