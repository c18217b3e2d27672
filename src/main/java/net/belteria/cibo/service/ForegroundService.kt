/*
 * Keeps the trip running as an Android foreground service and owns its controller. The controller
 * is created once, from the organization, client and url extras of the first start or bind intent
 * that yields a configuration. The companion's current points at the live instance so broadcast
 * receivers can reach the controller. current is set in onCreate and cleared in onDestroy.
 */
package net.belteria.cibo.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.ControllerImpl

/**
 * Runs the trip in the foreground; its controller comes from the url, organization and client
 * extras of the intent that started or bound it.
 */
class ForegroundService : Service()
{
    inner class LocalBinder : Binder()
    {
        val service: ForegroundService
            get() = this@ForegroundService
    }

    var controller: Controller? = null
        private set

    private val channelID = "net.belteria.cibo.service"
    private val notificationID = 4711

    override fun onCreate()
    {
        super.onCreate()
        // Set before any start or bind callback, so a receiver can see the service as soon as it
        // exists.
        current = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager().createNotificationChannel(
            NotificationChannel(channelID, "CiBo", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        createController(intent)
        // Uses the same notificationID that updateServiceNotification later posts to, so each
        // update replaces this notification.
        startForeground(notificationID, defaultServiceNotificationBuilder.buildServiceStartedNotification(this, builder()))
        // After killing the service, the system does not recreate it with a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder
    {
        createController(intent)
        return LocalBinder()
    }

    override fun onDestroy()
    {
        // Cleared only if no newer instance has taken over in the meantime.
        if (current == this) current = null
        super.onDestroy()
    }

    private fun createController(intent: Intent?)
    {
        // A later intent cannot replace an existing controller. A missing extra becomes an empty
        // string. If ControllerFactory returns null, the controller stays null and a later intent
        // may try again.
        if (controller != null || intent == null) return
        val config = ControllerFactory.configuration(
            intent.getStringExtra("organization") ?: "", intent.getStringExtra("client") ?: "", intent.getStringExtra("url") ?: ""
        ) ?: return
        controller = ControllerImpl(config, applicationContext)
    }

    private fun builder() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, channelID) else Notification.Builder(this)

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun updateServiceNotification(build: (Context, Notification.Builder) -> Notification)
    {
        notificationManager().notify(notificationID, build(this, builder()))
    }

    fun stop()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE) else stopForeground(true)
        stopSelf()
    }

    companion object
    {
        /**
         * The running service, if any.
         */
        var current: ForegroundService? = null
            private set
    }
}
