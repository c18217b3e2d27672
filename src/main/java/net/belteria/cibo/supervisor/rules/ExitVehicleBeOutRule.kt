/*
 * Detects that a user left a vehicle away from a transit station: check folds location, stop and
 * vehicle events into remembered state. An empty vehicle update that follows a long-seen vehicle,
 * while the user is slow and at a non-transfer stop, arms a deadline 30 later. The first check
 * past that deadline returns result(), which subclasses override to change only the notification.
 * Fast location updates, StopFound and non-empty vehicle lists disarm it.
 */
package net.belteria.cibo.supervisor.rules

import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.http.cibo.CheckOutRequest.Payload.CheckOutType
import net.belteria.common.util.DateTime
import net.belteria.tracking.Event

internal open class ExitVehicleBeOutRule : Rule {

    private var exitVehicleThreshold: DateTime? = null

    private var lastLocationUpdate: Event? = null
    protected var lastStopUpdate: Event? = null
    private var currentVehicles: List<Event.VehicleInfo> = listOf()

    protected open fun result(): Rule.Result {
        return Rule.Result(Notification.create(NotificationCode.ExitVehicleNoTransitStationBeOut,true,null,0,0,null),CheckOutType.BeOutExitVehicleNoTransitStation,null,null,false,false)
    }

    /**
     * A null speed counts as fast; otherwise speed times 3.6 is compared to 10.0, e.g. 2.8 gives
     * 10.08 and counts as fast.
     */
    private fun Double?.isFasterThan10kmh():Boolean{
        this?.let{ speed ->
            return speed.times(3.6) >= 10.0
        } ?: run {
            return true
        }
    }

    override fun check(now: DateTime, event: Event?): Rule.Result? {

        // The deadline is judged before the event is applied, so a firing call returns without
        // recording its event; the test is strict, so a deadline at 1030 fires at 1031, not at
        // 1030.
        exitVehicleThreshold?.let{ threshold ->
            if(threshold < now){
                exitVehicleThreshold = null
                return result()
            }
        }
        event?.let{ checkEvent ->
            when(checkEvent.action){
                Event.Action.LocationUpdate -> {
                    lastLocationUpdate = checkEvent
                    if(checkEvent.location?.speed.isFasterThan10kmh()){
                        exitVehicleThreshold = null
                    }
                }

                Event.Action.StopFound -> {
                    lastStopUpdate = checkEvent
                    exitVehicleThreshold = null
                }
                Event.Action.StopLost -> {
                    lastStopUpdate = checkEvent
                }

                else -> {

                }
            }

            if(checkEvent.action == Event.Action.VehicleUpdate){

                val vehicleInfo = checkEvent.vehicleInfo
                if(vehicleInfo.isNullOrEmpty()) {

                    if(lastLocationUpdate?.location?.speed.isFasterThan10kmh()){
                        return null
                    }

                    // only vehicles that have been around for more than two minutes count as left
                    val left = currentVehicles.firstOrNull{ now.minus(it.firstSeenAt) > 120.0 } ?: run {
                        currentVehicles = emptyList()
                        return null
                    }

                    currentVehicles = emptyList()
                    val stopUpdate = lastStopUpdate ?: return null

                    // A StopFound of any age passes here, while a StopLost older than 60.0 blocks
                    // arming.
                    if(stopUpdate.action == Event.Action.StopLost && now.minus(stopUpdate.datetime) > 60.0) {
                        return null
                    }
                    val stop = stopUpdate.stopInfo?.firstOrNull() ?: return null
                    // Only an explicit true blocks; a null flag lets the deadline arm.
                    if(stop.isTransferStation == true){
                        return null
                    }

                    exitVehicleThreshold = now.plus(30)
                } else {
                    // Seeing vehicles again cancels any armed deadline and replaces the list that
                    // the next empty update is judged against.
                    exitVehicleThreshold = null
                    currentVehicles = vehicleInfo
                }
            }
        }

        return null
    }
}
