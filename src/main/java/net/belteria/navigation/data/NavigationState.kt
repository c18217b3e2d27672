/*
 * The phase an action is in: walking, boarding, riding, alighting.
 */
package net.belteria.navigation.data

enum class NavigationState { Walk, EnterVehicle, InVehicle, ExitVehicle }
