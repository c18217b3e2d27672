/*
 * Makes one HttpURLConnection exchange per call and hands back status, headers and body together
 * in a Response. The connection is disconnected in finally, so none is reused across calls.
 * HTTPStatusCode wraps the raw code and decides success; getAsync is request with GET and no body.
 */
package net.belteria.common.http

import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

enum class HTTPMethod { GET, POST, PUT, DELETE }

@JvmInline
value class HTTPStatusCode(val code: Int) {
    /**
     * Only 200–299 count, e.g. 204 is successful and 304 is not.
     */
    val isSuccessful get() = code in 200..299

    override fun toString() = code.toString()
}

class HTTPClient {

    /** Header names are matched ignoring case; repeated headers are joined with ", ". */
    class Response(val statusCode: HTTPStatusCode, val headers: Map<String, String>, val body: ByteArray?)

    /** Runs on the IO dispatcher; a failed connection throws. */
    suspend fun request(
        method: HTTPMethod,
        url: String,
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null
    ): Response = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method.name
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val status = connection.responseCode
            val responseHeaders = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            // HttpURLConnection lists the status line under a null name, which is skipped here.
            connection.headerFields.forEach { (name, values) ->
                if (name != null) responseHeaders[name] = values.joinToString(", ")
            }
            // From 400 on the body comes from errorStream, which can be null; the body then stays
            // null.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            Response(HTTPStatusCode(status), responseHeaders, stream?.use { it.readBytes() })
        } finally {
            connection.disconnect()
        }
    }

    suspend fun getAsync(url: String, headers: Map<String, String> = emptyMap()) =
        request(HTTPMethod.GET, url, headers)
}
