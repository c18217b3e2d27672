/*
 * Why a request failed: no location permission, no fix, unusable journey.
 */
package net.belteria.navigation.data

enum class NavigationActionError { NoPermission, NoPosition, InvalidJourney }
