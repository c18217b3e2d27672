package net.belteria.cibo.configuration.factory

object TestServer {

    /**
     * Test servers carry "test" in their address.
     */
    fun isTestServer(url: String) = url.contains("test", ignoreCase = true)
}
