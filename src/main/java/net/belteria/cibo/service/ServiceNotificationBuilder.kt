/*
 * Supplies the foreground service's notifications: a plain started notice and, after check-in, one
 * giving check-in time, date and departure stop. Both fill a caller-supplied builder with the
 * style's icon and color and the app label as title; the checked-in one also opens the app's
 * launch activity when tapped. The default lives in a mutable top-level var, so another
 * ServiceNotificationBuilder can be assigned, and the proxy reads the current value whenever it
 * refreshes the notification.
 */
package net.belteria.cibo.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import kotlin.random.Random

import net.belteria.cibo.CheckInData
import net.belteria.cibo.Ticket
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.i18n.Keys
import net.belteria.cibo.notifications.Style
import net.belteria.common.util.DateTime
import net.belteria.common.util.parseIso8601

var defaultServiceNotificationBuilder: ServiceNotificationBuilder = object : ServiceNotificationBuilder
{
    override fun buildServiceStartedNotification(context: Context, builder: Notification.Builder)
    : Notification
    {
        return builder.setSmallIcon(Style.icon(context))
            .setColor(Style.color(context))
            .setContentTitle(applicationName(context))
            .setContentText(I18n[Keys.Notification.Service.started])
            .build()
    }

    override fun buildUserCheckedInNotification(
        context: Context,
        checkInData: CheckInData,
        ticket: Ticket,
        builder: Notification.Builder
    )
        : Notification
    {
        // If validFrom does not parse as ISO 8601, a freshly constructed DateTime is used instead.
        val dateCheckedIn =
            ticket.validFrom.parseIso8601() ?: DateTime()

        // The placeholders -time-, -date- and -from- are replaced, so a ticket valid from 14:30
        // fills -time- with "14:30"; if the I18n lookup yields null, the content text is null.
        builder.setSmallIcon(Style.icon(context))
            .setColor(Style.color(context))
            .setContentTitle(applicationName(context))
            .setContentText(I18n[Keys.Notification.Service.checkedIn]
                ?.replace("-time-", dateCheckedIn.format("HH:mm"))
                ?.replace("-date-", dateCheckedIn.format("dd.MM.yyyy"))
                ?.replace("-from-", checkInData.stop.name))
        launchIntent(context)?.let { builder.setContentIntent(it) }

        return builder.build()
    }

    private fun applicationName(context: Context): String = context.applicationInfo.labelRes.let {
        // labelRes 0 means the app has no label string resource, so the raw label is used.
        if (it == 0) context.applicationInfo.nonLocalizedLabel.toString()
        else context.getString(it)
    }

    private fun launchIntent(context: Context): PendingIntent?
    {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.applicationInfo.packageName)
            ?: return null

        val flags = when
        {
            // FLAG_IMMUTABLE is added only from API 23 onward, where it exists.
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M -> PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else -> PendingIntent.FLAG_UPDATE_CURRENT
        }

        // A random request code yields a distinct PendingIntent each time, so FLAG_UPDATE_CURRENT
        // does not overwrite one issued earlier for the same intent.
        return PendingIntent.getActivity(context, Random.nextInt(), launchIntent, flags)
    }

}

/**
 * Builds the foreground service's notification: once started, and while the user is checked in.
 */
interface ServiceNotificationBuilder
{
    // Fills and builds the notification shown once the service has started.
    fun buildServiceStartedNotification(context: Context, builder: Notification.Builder): Notification

    fun buildUserCheckedInNotification(
        context: Context,
        checkInData: CheckInData,
        ticket: Ticket,
        builder: Notification.Builder
    ): Notification
}
