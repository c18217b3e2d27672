/*
 * Why a new journey is sought: off the route, or asked.
 */
package net.belteria.navigation.data

enum class NavigationNewRequestReason { OffRoute, Recalculation }
