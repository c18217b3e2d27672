/*
 * Defines a body-less GET request to "/CiCo/Entitlement" by overriding the CiCoRequest members for
 * path, method, serializers and log tag. The reply is decoded by Response's serializer into two
 * flags and an optional error.
 */
package net.belteria.cibo.http.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.common.http.HTTPMethod

@Suppress("unused")
class EntitlementRequest : CiCoRequest<Nothing, EntitlementRequest.Response>() {

    override val endPoint: String
        get() = "/CiCo/Entitlement"

    override val httpMethod: HTTPMethod
        get() = HTTPMethod.GET

    override val responseSerializer: KSerializer<Response>
        get() = Response.serializer()

    // This request sends no payload
    override val payloadSerializer: KSerializer<Nothing>?
        get() = null

    override val logTag: String
        get() = "EntitlementRequest"

    /**
     * The error field defaults to null, so a reply that has no "Error" key still decodes.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @Serializable
    data class Response(@SerialName("HasEntitlement") val hasEntitlement: Boolean, @SerialName("IsLastCheckOutByBackend") val isLastCheckOutByBackend: Boolean, @SerialName("Error") override val error: ResponseError? = null) : CiCoRequest.Response

}
