package net.belteria.cibo.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.belteria.cibo.Notification
import net.belteria.cibo.service.ForegroundService

/**
 * A pressed action button of a rule's notification: the running controller handles the action,
 * and the notification is cleared.
 */
class NotificationActionReceiver : BroadcastReceiver()
{
    override fun onReceive(context: Context, intent: Intent)
    {
        val notification = intent.getStringExtra("NOTIFICATION")?.let { Notification.fromJson(it) } ?: return
        ForegroundService.current?.controller?.handleNotificationAction(notification.code, intent.getIntExtra("CODE", -1))
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(intent.getIntExtra("MESSAGE_ID", -1))
    }
}
