package net.belteria.cibo.extensions

import android.content.Intent
import net.belteria.cibo.Notification

/**
 * The notification that NotificationHelper put in a tapped notification's intent, if any.
 */
fun Notification.Companion.fromIntent(intent: Intent?): Notification? =
    intent?.takeIf { it.getBooleanExtra("IS_CIBO_NOTIFICATION", false) }
        ?.getStringExtra("NOTIFICATION")?.let { Notification.fromJson(it) }
