/*
 * Builds a TicketManager once logging is set up with the context, and offers the logging switch
 * and log paths without needing a manager.
 */
package net.belteria.ticketing

import android.content.Context
import net.belteria.common.logger.Logging
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend

object TicketManagerFactory {

    /**
     * The EFA backend is taken for the SDK's interface; no call of this manager needs it.
     */
    fun create(
        customerKey: String,
        personalizationBackend: PersonalizationBackend,
        shopBackend: ShopBackend,
        efaBackend: EfaBackend,
        directProductListUrl: String,
        fromTripProductListUrl: String,
        context: Context
    ): TicketManager {
        // Logging is set up first, since the manager creates its logger on construction.
        Logging.init(context)
        return TicketManager(customerKey, personalizationBackend, shopBackend, directProductListUrl, fromTripProductListUrl, context)
    }

    fun setConsoleLoggingEnabled(enabled: Boolean) {
        Logging.consoleLoggingEnabled = enabled
    }

    fun getLogFilePaths(context: Context): List<String> {
        // Initialised here too, so log paths can be read before any create.
        Logging.init(context)
        return Logging.logFilePaths("ticketing")
    }
}
