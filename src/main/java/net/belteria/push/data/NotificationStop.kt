package net.belteria.push.data

import kotlinx.serialization.Serializable

/** A stop to be told about; id is the subscription's, given by the server. */
@Serializable
data class NotificationStop(val stopId: String, val name: String, val id: Long? = null)
