package net.belteria.push

import android.content.Context
import java.io.File
import net.belteria.common.logger.Logging

object ControllerFactory {

    /**
     * subscriptionServiceBaseUrl is the push subscription server; baseurl the backend whose lines,
     * stops and trips the subscriptions name, handed to the server at registration.
     */
    fun create(context: Context, baseurl: String, subscriptionServiceBaseUrl: String, channel: String): Controller {
        Logging.init(context)
        val logFile = File(context.filesDir, "logs/push.log").path
        return PushController(baseurl, subscriptionServiceBaseUrl, channel, logFile)
    }
}
