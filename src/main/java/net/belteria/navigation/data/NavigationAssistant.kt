package net.belteria.navigation.data

/**
 * The user's answer to an unclear position: go on as planned, ask for a new route, or stop.
 */
enum class NavigationAssistant { Continue, Recalculate, Stop }
