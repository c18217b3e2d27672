// Stand-in for the backend servers (CiCo, EFA, shop, personalization, push): all in-process on
// 127.0.0.1 with a free port, for the example and the tests.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

object StandInServers {
    private var baseUrl: String? = null

    /** Starts the servers once and returns their base URL, e.g. http://127.0.0.1:PORT. */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = java.util.concurrent.Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        // each stand-in registers its contexts under its own prefix
        // efa
        EfaServer.register(http)
        // cico
        CiCoServer.register(http)
        // shop
        ShopServer.register(http)
        // personalization
        PersonalizationServer.register(http)
        PersonalizationProductsServer.register(http)
        // push
        PushServer.register(http)
        http.start()
        return "http://127.0.0.1:${http.address.port}".also { baseUrl = it }
    }
}

/** A stand-in's refusal: the HTTP status and its plain-text message. */
class Refused(val code: Int, message: String) : Exception(message)

/** Sends the block's JSON, or bytes as a PDF; a refusal or a failure as plain text. */
fun answer(ex: HttpExchange, block: () -> Any) {
    val (code, body, type) = try {
        when (val value = block()) {
            is ByteArray -> Triple(200, value, "application/pdf")
            else -> Triple(200, value.toString().toByteArray(), "application/json")
        }
    } catch (e: Refused) {
        Triple(e.code, e.message!!.toByteArray(), "text/plain")
    } catch (e: Exception) {
        Triple(400, "Bad request: ${e.message}".toByteArray(), "text/plain")
    }
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, body.size.toLong())
    ex.responseBody.use { it.write(body) }
}

fun refuse(code: Int, message: String): Nothing = throw Refused(code, message)
