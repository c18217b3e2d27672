/*
 * Detects that a user stopped riding after losing a stop: from StopLost on, location updates feed
 * a speed average. Once 60.0 has passed with no vehicles in view and a slow average, check returns
 * a warning and arms a be-out deadline 120 later. While that deadline is pending check returns
 * null; when it elapses the be-out is returned and tracking resets. StopFound, poor accuracy, a
 * fast average or the continue answer also reset it.
 */
package net.belteria.cibo.supervisor.rules

import kotlin.math.absoluteValue
import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.cibo.supervisor.DateTimeCheck
import net.belteria.cibo.supervisor.DateTimeIntervalCheck
import net.belteria.cibo.util.toStop
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

internal class LeftStationITRule : Rule {

    private var stopLost:Stop? = null
    private var reminder: DateTimeIntervalCheck? = null
    private var checkOutDeadline: DateTimeCheck? = null
    private var lastLocationUpdate: Event? = null
    private var currentVehicles: List<Event.VehicleInfo> = listOf()
    private var stopLostDateTime:DateTime = DateTime()

    /**
     * recordSpeed gates updateSpeed, while accSpeed and accCount hold the sum and number of
     * counted speeds since StopLost.
     */
    private var recordSpeed: Boolean = false
    private var accSpeed: Double = 0.0
    private var accCount: Int = 0

    private fun beOutResult() = run {
        val code = NotificationCode.StoppedUsingPublicTransportBeOut
        Rule.Result(Notification.create(code,true, stopLost,0,0,null),CheckOutType.BeOutStoppedUsingPublicTransport,null,null,false,false)
    }

    private fun warningResult() = run {
        val code = NotificationCode.StoppedUsingPublicTransportWarning
        Rule.Result(Notification.create(code,false, stopLost,2,0, listOf(Notification.Action.continueJourney)),CheckOutType.BeOutStoppedUsingPublicTransport,null,null,false,false)
    }
    /**
     * Leaves stopLost and stopLostDateTime in place; recording restarts only at the next StopLost.
     */
    private fun reset(){
        checkOutDeadline = null
        reminder = null
        recordSpeed = false
        accCount = 0
        accSpeed = 0.0
    }

    internal fun cancelBeOut() {
        reset()
    }

    private fun updateMembers(now:DateTime, event: Event?){
        if(event == null) {
            return
        }

        when(event.action){

            Event.Action.LocationUpdate -> {
                // Speed is updated before lastLocationUpdate is replaced, so a derived speed is
                // measured against the previous fix.
                event.location?.let{ location ->
                    updateSpeed(now,location)
                }
                lastLocationUpdate = event
            }

            Event.Action.VehicleUpdate -> {
                currentVehicles = event.vehicleInfo ?: listOf()
            }

            Event.Action.StopFound -> {
                reset()
            }

            Event.Action.StopLost -> {
                stopLost = event.stopInfo?.firstOrNull()?.toStop()
                stopLostDateTime = now
                recordSpeed = true
            }
            else -> {

            }
        }
    }

    override fun check(now: DateTime, event: Event?): Rule.Result? {
        updateMembers(now,event)
        checkOutDeadline?.let {checkOut ->
            if(checkOut.isElapsed(now)){
                reset()
                return checkOut.result
            }
        }

        if(checkOutDeadline != null){
            return null
        }

        // A pending reminder that has not elapsed makes let yield Unit, so the run branch is
        // skipped and check returns null.
        reminder?.let{ reminderCheck ->
            if(reminderCheck.isElapsed(now)) {
                // An elapsed reminder arms a fresh 120 be-out deadline and repeats the warning.
                checkOutDeadline = DateTimeCheck(now.plus(120),beOutResult(),false)
                reminder = null
                return reminderCheck.result
            }

        } ?: run{

            if(!recordSpeed || currentVehicles.isNotEmpty()) {
                return null
            }
            if(now.minus(stopLostDateTime) < 60.0) {
                return null
            }

            if(accCount == 0){
                return null
            }

            // E.g. accSpeed 4.5 over 3 counts averages 1.5, and times 3.6 gives 5.4, so the
            // warning fires; 9.0 over 3 gives 10.8 and tracking resets instead.
            if(((accSpeed / accCount).times(3.6)) > 10){
                reset()
                return null
            }

            checkOutDeadline = DateTimeCheck(now.plus(120),beOutResult(),false)
            val warningTimestamp = now.plus(600)
            // The reminder starts 600 later with a 600 interval; reset clears it, so it survives
            // only when the check-out answer clears the deadline alone.
            reminder = DateTimeIntervalCheck(warningTimestamp, 600.0, warningResult(),0.0)
            return warningResult()
        }

        return null
    }

    private fun updateSpeed(now: DateTime, location: Event.Location) {
        if(!recordSpeed){
            return
        }
        // A null accuracy counts as 0; anything above 300 resets all tracking, including
        // recordSpeed.
        if(location.accuracy ?: 0 > 300){
            reset()
            return
        }
        val locationSpeed = location.speed

        // Reported speeds above 0.27 count and those in (0, 0.27] are ignored; a null or
        // non-positive speed falls through to the derived path.
        if(locationSpeed != null && locationSpeed > 0.0){
            if(locationSpeed > .27){
                accSpeed += locationSpeed
                accCount += 1
            }
        } else {
            // no reported speed: derive it from the distance to the previous fix
            val prevLocationUpdate = lastLocationUpdate ?: return
            val distance = location.wgs84?.distance(prevLocationUpdate.location?.wgs84 ?:return) ?: return
            val dt = prevLocationUpdate.datetime
            // Distance over the absolute time gap to the previous fix, e.g. 30 over 10 gives 3.0,
            // which counts; a missing prior fix or coordinate adds nothing.
            val speed = distance / dt.minus(now).absoluteValue.toDouble()

            if(speed > .27){
                accSpeed += speed
                accCount += 1
            }
        }
    }

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int): Rule.Result? {
        return if(notificationCode == NotificationCode.StoppedUsingPublicTransportBeOut.code ||
                notificationCode == NotificationCode.StoppedUsingPublicTransportWarning.code
        ){
            when(actionCode){
                Notification.Action.continueJourney.code -> {
                    cancelBeOut()
                    Rule.Result.fromCancel(CheckOutType.BeOutStoppedUsingPublicTransport,true)
                }
                Notification.Action.checkOut.code -> {
                    // The stop comes from the pending deadline's be-out notification, so it is
                    // null when no deadline is pending; the reminder and recording state are left
                    // as they are.
                    val stop = checkOutDeadline?.result?.notification?.stop
                    checkOutDeadline = null
                   Rule.Result(Notification.create(NotificationCode.CheckOutStarted,true,stop,0,0,null),CheckOutType.BeOutStoppedUsingPublicTransport,null,null,false,true)
                }
                else -> {
                    null
                }
            }
        } else {
            null
        }
    }
}
