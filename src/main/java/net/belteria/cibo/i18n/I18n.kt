package net.belteria.cibo.i18n

import net.belteria.cibo.ErrorCode
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import java.util.Locale

/**
 * Looks texts up in the device language ("de", else "en").
 */
object I18n {
    /**
     * A library caller may set a customer source (e.g. BB2I18nSource).
     */
    var source: I18nSource = I18nDefaultImpl()

    private val language: String
        get() = if (Locale.getDefault().language == "de") "de" else "en"

    operator fun get(key: String): String? = source.translations[language]?.get(key)

    /**
     * The text at the location, else the code's plain text, else the code's name.
     */
    operator fun get(code: ErrorCode, location: ErrorLocation? = null): String =
        location?.let { get(Keys.error(code, it)) } ?: get(Keys.error(code)) ?: code.name

    /**
     * Durations are in minutes; the remaining one is maxDuration - currentDuration.
     */
    fun get(code: NotificationCode, stop: Stop?, maxDuration: Int, currentDuration: Int): String =
        (get(Keys.notification(code)) ?: code.name)
            .replace(Keys.stopKey, stop?.name ?: "")
            .replace(Keys.maxDurationKey, maxDuration.toString())
            .replace(Keys.currentDurationKey, currentDuration.toString())
            .replace(Keys.remainingDurationKey, (maxDuration - currentDuration).toString())
            .trim()
}
