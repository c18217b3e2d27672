package net.belteria.push.data

import kotlinx.serialization.Serializable

/** A line to be told about (e.g. disruptions); id is the subscription's, given by the server. */
@Serializable
data class NotificationLine(val lineId: String, val name: String, val id: Long? = null)
