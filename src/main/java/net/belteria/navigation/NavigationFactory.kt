/*
 * Sets up logging from the context before handing out a NavigationController or the "navigation"
 * module's log files; console logging is one global switch.
 */
package net.belteria.navigation

import android.content.Context
import net.belteria.common.logger.Logging
import net.belteria.navigation.interfaces.NavigationManager

object NavigationFactory {

    fun create(context: Context): NavigationManager {
        Logging.init(context)
        return NavigationController(context)
    }

    fun getLogFilePaths(context: Context): List<String> {
        Logging.init(context)
        return Logging.logFilePaths("navigation")
    }

    fun setConsoleLoggingEnabled(value: Boolean) {
        Logging.consoleLoggingEnabled = value
    }
}
