package net.belteria.cibo

import android.content.Context
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.configuration.factory.IFactory
import net.belteria.cibo.configuration.factory.VRNFactory
import net.belteria.cibo.service.Proxy
import net.belteria.common.logger.Logging

object ControllerFactory {

    private val factories: List<IFactory> = listOf(VRNFactory())

    /**
     * The configuration of the first factory that supports the pair; null if none does.
     */
    internal fun configuration(organization: String, client: String, url: String): Configuration? =
        factories.firstOrNull { it.isSupporting(organization, client, url) }
            ?.create(organization, client, url, IFactory.Options())

    /**
     * The controller for the pair, as a Proxy that runs trips in the ForegroundService; null when
     * no factory supports the pair.
     */
    fun create(organization: String, client: String, url: String, context: Context, delegate: Controller.Delegate): Controller? {
        val config = configuration(organization, client, url) ?: return null
        val ctx = context.applicationContext
        return Proxy(ControllerImpl(config, ctx), config, ctx).apply { addDelegate(delegate) }
    }

    fun getLogFilePaths(context: Context): List<String> {
        Logging.init(context)
        return Logging.logFilePaths("cibo")
    }

    fun setConsoleLoggingEnabled(enabled: Boolean) {
        Logging.consoleLoggingEnabled = enabled
    }
}
