/*
 * Push-server profile; the defaults, id 0 among them, describe an unregistered device.
 */
package net.belteria.push.data

import kotlinx.serialization.Serializable

@Serializable
data class Profile(val id: Long = 0, val token: String = "", val isActive: Boolean = false)
