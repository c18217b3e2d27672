package net.belteria.common.logger

import android.util.Log
import java.io.File
import net.belteria.common.util.DateTime

/**
 * Log lines go to one file per module (`<files folder>/logs/<module>.log`) once [init] has named
 * the files folder, and to android.util.Log while [consoleLoggingEnabled] is set.
 */
object Logging {

    @Volatile
    var consoleLoggingEnabled = false

    @Volatile
    private var dir: File? = null

    fun init(context: android.content.Context) {
        dir = File(context.filesDir, "logs").apply { mkdirs() }
    }

    /** The module is the package below net.belteria of the calling class, e.g. "cibo". */
    fun logger(tag: String): Logger {
        val caller = Throwable().stackTrace.first { it.className != Logging::class.java.name }.className
        return Logger(tag, caller.removePrefix("net.belteria.").substringBefore('.'))
    }

    /** The module's log file, if anything has been logged to it. */
    fun logFilePaths(module: String): List<String> =
        listOfNotNull(dir?.let { File(it, "$module.log") }?.takeIf { it.exists() }?.path)

    internal fun write(module: String, priority: Int, tag: String, message: String) {
        if (consoleLoggingEnabled) Log.println(priority, tag, message)
        val file = dir?.let { File(it, "$module.log") } ?: return
        val level = "VDIWEA".getOrElse(priority - Log.VERBOSE) { '?' }
        synchronized(this) {
            runCatching { file.appendText("${DateTime()} $level/$tag: $message\n") }
        }
    }
}

class Logger(private val tag: String, private val module: String) {

    fun info(error: Throwable? = null, message: () -> String) = log(Log.INFO, error, message)

    fun warn(error: Throwable? = null, message: () -> String) = log(Log.WARN, error, message)

    fun error(error: Throwable? = null, message: () -> String) = log(Log.ERROR, error, message)

    private fun log(priority: Int, error: Throwable?, message: () -> String) {
        val text = message() + (error?.let { "\n" + Log.getStackTraceString(it) } ?: "")
        Logging.write(module, priority, tag, text)
    }
}
