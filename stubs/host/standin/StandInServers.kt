// Stand-in for the backend servers (CiCo, EFA, shop, personalization, push): all in-process on
// 127.0.0.1 with a free port, for the example and the tests.
package standin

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
