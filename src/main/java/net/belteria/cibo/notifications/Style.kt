/*
 * Reads the notification small icon and accent color from the app's manifest meta-data, falling
 * back to a bundled drawable and to 0 when the meta-data or the entry is missing.
 */
package net.belteria.cibo.notifications

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import net.belteria.cibo.R

object Style {
    private fun getMetaData(context: Context): Bundle? {
        return context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    }

    fun icon(context: Context): Int {
       return getMetaData(context)?.getInt("net.belteria.cibo.notification.smallIcon", R.drawable.ic_cibo_notification_2)
           ?: R.drawable.ic_cibo_notification_2
    }

    fun color(context: Context): Int {
        return getMetaData(context)?.getInt("net.belteria.cibo.notification.color", 0) ?: 0
    }

}
