/*
 * Models a notification as a serializable record holding a numeric code, display text, a forced
 * check-out flag, an optional stop, two durations and optional actions, and converts it to and
 * from JSON. The companion's create resolves the text through I18n from a NotificationCode, the
 * stop and the durations, then stores only the enum's integer code. The second create overload
 * turns travel-time or stop-stay values into the two durations before delegating. Both fromJson
 * methods return null instead of throwing when parsing fails.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.i18n.Keys
import net.belteria.common.util.concurrent.freeze

@Serializable
data class Notification(
        val code: Int,
        val text: String,
        val isForcedCheckOut: Boolean,
        val stop: Stop? = null,
        val maxDuration: Int = -1,
        val currentDuration: Int = -1,
        val actions: List<Action>? = null
) {

    init {
        this.freeze()
    }

    fun toJson(): String = json.encodeToString<Notification>(this)

    @Serializable
    data class Action(val title: String, val code: Int) {
        companion object {
            fun fromJson(str: String): Action? {
                return try {
                    json.decodeFromString<Action>(str)
                } catch (t: Throwable) {
                    null
                }
            }

            /**
             * A getter, not a stored value, so each read looks up the current translation; if I18n
             * returns null it falls back to "Continue", with action code 0.
             */
            val continueJourney: Action
                get() = Action(I18n.get(Keys.Notification.Action.continueJourney) ?: "Continue", 0)

            /**
             * Built like continueJourney, but with action code 1 and the "Check out" fallback.
             */
            val checkOut: Action
                get() = Action(I18n.get(Keys.Notification.Action.checkOut) ?: "Check out", 1)
        }

        init {
            this.freeze()
        }

        fun toJson(): String = json.encodeToString<Action>(this)
    }

    companion object {

        internal fun create(code: NotificationCode,
                   isForcedCheckOut: Boolean,
                   stop: Stop? = null,
                   maxDuration: Int = -1,
                   currentDuration: Int = -1,
                   actions: List<Action>? = null
        ): Notification {
            // The text is resolved once, at creation, so toJson writes this resolved string rather
            // than the code's translation at encoding time.
            val text = I18n.get(code, stop, maxDuration, currentDuration)
            return Notification(
                    code = code.code,
                    text = text,
                    isForcedCheckOut = isForcedCheckOut,
                    stop = stop,
                    maxDuration = maxDuration,
                    currentDuration = currentDuration,
                    actions = actions)
        }

        /**
         * The rules' named form: the max travel time fills %MaxDuration%; the time travelled so
         * far (max travel time less the time until it is exceeded) or the stop stay duration
         * fills %CurrentDuration%.
         */
        internal fun create(code: NotificationCode,
                   stopNotification: Boolean,
                   stop: Stop? = null,
                   maxTravelTime: Int = -1,
                   timeUntilMaxTravelTimeExceeded: Int = -1,
                   maxStopStayDuration: Int = -1,
                   actions: List<Action>? = null
        ) = create(code, stopNotification, stop, maxTravelTime,
                if (timeUntilMaxTravelTimeExceeded >= 0) maxTravelTime - timeUntilMaxTravelTimeExceeded
                else maxStopStayDuration, actions)

        /**
         * Any Throwable from decoding yields null, whether from malformed JSON or a value of the
         * wrong type.
         */
        fun fromJson(str: String): Notification? {
            return try {
                json.decodeFromString<Notification>(str)
            } catch (t: Throwable) {
                null
            }
        }
    }
}
