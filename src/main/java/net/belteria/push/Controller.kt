package net.belteria.push

import net.belteria.common.error.BelteriaError
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import net.belteria.push.data.Profile

/**
 * The device's profile at the push subscription server and its subscriptions. Every call answers
 * with a BelteriaError, success or the failure (the server's HTTP status, -1 without an answer).
 */
interface Controller {

    /** The registered profile; its id is 0 until register succeeds. */
    val profile: Profile
    val baseurl: String
    val subscriptionServiceBaseUrl: String
    val logFilePath: String
    val channel: String

    /** Registers the device token; a token registered before gets its profile back. */
    suspend fun register(token: String): BelteriaError
    suspend fun setPushActive(isActive: Boolean): BelteriaError
    suspend fun updateToken(newToken: String): BelteriaError

    suspend fun subscribeLine(line: NotificationLine): BelteriaError
    suspend fun subscribeLines(lines: List<NotificationLine>): BelteriaError
    suspend fun getSubscribedLines(): Pair<BelteriaError, List<NotificationLine>?>
    suspend fun unsubscribeLines(ids: List<Long>): BelteriaError

    suspend fun subscribeStop(stop: NotificationStop): BelteriaError
    suspend fun subscribeStops(stops: List<NotificationStop>): BelteriaError
    suspend fun getSubscribedStops(): Pair<BelteriaError, List<NotificationStop>?>
    suspend fun unsubscribeStops(ids: List<Long>): BelteriaError

    suspend fun subscribeTrip(connection: NotificationConnectionOrTrip): BelteriaError
    suspend fun getSubscribedTrips(): Pair<BelteriaError, List<NotificationConnectionOrTrip>?>
    suspend fun unsubscribeTrips(ids: List<Long>): BelteriaError

    suspend fun subscribeConnection(connection: NotificationConnectionOrTrip): BelteriaError
    suspend fun getSubscribedConnections(): Pair<BelteriaError, List<NotificationConnectionOrTrip>?>
    suspend fun unsubscribeConnections(ids: List<Long>): BelteriaError

    /** Deletes all of the profile's subscriptions; the Boolean says whether there were any. */
    suspend fun deleteProfileSubscription(): Pair<BelteriaError, Boolean>
}
