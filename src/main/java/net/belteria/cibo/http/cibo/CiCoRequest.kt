package net.belteria.cibo.http.cibo

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.util.timeDifference
import net.belteria.common.http.HTTPClient
import net.belteria.common.http.HTTPMethod
import net.belteria.common.logger.Logging

/**
 * The CiCo server's JSON: property names in PascalCase.
 */
@OptIn(ExperimentalSerializationApi::class)
internal val ciCoJson = Json {
    ignoreUnknownKeys = true
    namingStrategy = JsonNamingStrategy { _, _, name -> name.replaceFirstChar { it.uppercaseChar() } }
}

@Serializable
data class ResponseError(val code: Int, val message: String)

/**
 * The server's form of an option.
 */
@Serializable
data class CommonOption(val key: String, val value: String)

/**
 * A request to the CiCo server with the user's access token; an error (no token, no connection,
 * an unreadable answer, the server's `error`) is thrown as [Failure].
 */
abstract class CiCoRequest<P, R : CiCoRequest.Response>(
    private val path: String = "",
    private val serializer: KSerializer<R>? = null,
    private val method: HTTPMethod = HTTPMethod.GET,
    private val payloadType: KSerializer<P>? = null,
    private val errorLocation: ErrorLocation? = null
) {
    interface Response {
        val error: ResponseError?
    }

    @Serializable
    data class Empty(override val error: ResponseError? = null) : Response

    class Failure(val error: Error) : Exception(error.message)

    open val endPoint: String
        get() = path

    open val httpMethod: HTTPMethod
        get() = method

    open val responseSerializer: KSerializer<R>
        get() = serializer!!

    open val payloadSerializer: KSerializer<P>?
        get() = payloadType

    open val logTag: String
        get() = javaClass.simpleName

    suspend fun run(config: Configuration, token: String?, payload: P? = null): R {
        val logger = Logging.logger(logTag)
        if (token.isNullOrEmpty()) throw Failure(Error(ErrorCode.UserNotLoggedIn, errorLocation))
        val body = payload?.let { ciCoJson.encodeToString(payloadSerializer!!, it).encodeToByteArray() }
        val response = try {
            HTTPClient().request(
                httpMethod, config.baseUrl.trimEnd('/') + endPoint,
                mapOf("Authorization" to "Bearer $token", "Content-Type" to "application/json"), body
            )
        } catch (t: Throwable) {
            logger.error(t) { "Request failed" }
            throw Failure(Error(ErrorCode.NoInternetConnection, errorLocation))
        }
        timeDifference(response)?.let { config.timeDifference = it }
        val result = try {
            ciCoJson.decodeFromString(responseSerializer, response.body!!.decodeToString())
        } catch (t: Throwable) {
            logger.error(t) { "Could not parse response, status ${response.statusCode}" }
            throw Failure(Error(ErrorCode.InvalidResponse, errorLocation))
        }
        result.error?.let { error ->
            logger.warn { "Server error ${error.code}: ${error.message}" }
            val code = ErrorCode.entries.firstOrNull { it.code == error.code }
            throw Failure(code?.let { Error(it, errorLocation) } ?: Error(error.code, error.message))
        }
        return result
    }
}
