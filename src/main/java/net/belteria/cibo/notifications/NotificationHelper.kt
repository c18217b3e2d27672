/*
 * Shows notifications for the app. While the process is foreground or visible, each notification
 * goes to the delegates of the running service's controller instead of the system tray. Otherwise
 * it posts a system notification on the one channel created at construction. Tapping it opens the
 * app's launch activity, and each of its actions broadcasts to NotificationActionReceiver. The
 * messageId and pendingIntentId counters persist across calls, so posted notifications and pending
 * intents get distinct ids.
 */
package net.belteria.cibo.notifications

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat

import net.belteria.cibo.Controller
import net.belteria.cibo.Notification
import net.belteria.cibo.service.ForegroundService

class NotificationHelper(context: net.belteria.common.util.Context) {
    private val ctx: Context
    private val manager: NotificationManager
    private val channelID = "net.belteria.cibo.notifications"
    private val channelName = "CiBo Notifications"
    /**
     * Used as the id passed to notify and put into every action intent; because it grows after
     * each post, a new notification does not replace an earlier one.
     */
    private var messageId = 0
    /**
     * Request code for each PendingIntent, bumped before every creation so intents that differ
     * only in extras are not matched to each other.
     */
    private var pendingIntentId = 0

    init {
        this.ctx = context.ctx
        this.manager = context.ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so earlier versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT
            )
            manager.createNotificationChannel(channel)
        }
    }

    private fun applicationName(context: Context): String {
        val applicationInfo: ApplicationInfo = context.applicationInfo
        val labelRes = applicationInfo.labelRes
        // labelRes is zero when the label is a plain string rather than a resource, so the
        // non-localized label is used instead.
        return if (labelRes == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(labelRes)
    }

    fun displayNotification(notification: Notification) {
        if (isInForeground) {
            // The safe-call chain does nothing when no service is current, so the notification is
            // then dropped.
            ForegroundService.current?.controller?.delegates()
                ?.forEach { it.onDisplayNotification(notification) }
        } else {
            // FLAG_IMMUTABLE exists only from API 23 and is left out before that.
            val immutable =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            val ai: ApplicationInfo = ctx.applicationInfo
            val pm: PackageManager = ctx.packageManager
            val app = ai.packageName
            pendingIntentId += 1
            // Resolves the launcher activity's class by name; the non-null assertions throw if the
            // package has no launch intent.
            var intent = Intent(ctx, Class.forName(pm.getLaunchIntentForPackage(app)!!.component!!.className))
            intent.putExtra("NOTIFICATION", notification.toJson())
            intent.putExtra("IS_CIBO_NOTIFICATION", true)

            val pendingIntent = PendingIntent.getActivity(
                ctx, pendingIntentId, intent, PendingIntent.FLAG_ONE_SHOT or immutable
            )
            val builder = NotificationCompat.Builder(ctx, channelID)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(applicationName(ctx))
                .setContentText(notification.text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notification.text))
                .setSmallIcon(Style.icon(ctx))
                .setColor(Style.color(ctx))
                .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)

            val actions = notification.actions
            if (actions != null) {
                for (action in actions) {
                    pendingIntentId += 1
                    intent = Intent(ctx, NotificationActionReceiver::class.java)
                    intent.putExtra("NOTIFICATION", notification.toJson())
                    intent.putExtra("ACTION", action.toJson())
                    intent.putExtra("CODE", action.code)
                    intent.putExtra("MESSAGE_ID", messageId)

                    // Each action gets its own broadcast carrying the notification, the action,
                    // its code and the id this notification is about to be posted under.
                    val pendingIntent = PendingIntent.getBroadcast(
                        ctx,
                        pendingIntentId,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT or immutable
                    )
                    builder.addAction(
                        ctx.applicationInfo.icon,
                        action.title,
                        pendingIntent
                    )

                }
            }
            manager.notify(messageId, builder.build())
            // Incremented only after notify, so the MESSAGE_ID put into the action intents matches
            // this notification.
            messageId += 1
        }
    }

    fun clearAllNotifications() {
        manager.cancelAll()
    }

    /**
     * Reports the permission as granted without asking.
     */
    suspend fun requestPermission(): Boolean {
        return true
    }

    /**
     * Reads this process's importance from ActivityManager; both FOREGROUND and VISIBLE count as
     * being in the foreground.
     */
    private val isInForeground: Boolean
        get() {
            val myProcess = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(myProcess)
            return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        }
}
