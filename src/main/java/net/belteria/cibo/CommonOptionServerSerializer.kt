/*
 * Converts a server list of options into public CommonOption values and back. Decoding reads the
 * http.cibo CommonOption shape and copies each key and value; encoding writes the public type
 * unchanged.
 */
package net.belteria.cibo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object CommonOptionServerSerializer: KSerializer<List<CommonOption>> {
    /**
     * Describes the public list, which matches what serialize writes rather than the server shape
     * that deserialize reads.
     */
    override val descriptor: SerialDescriptor = ListSerializer(CommonOption.serializer()).descriptor

    // Reads the server's option format and maps it to the public CommonOption type
    override fun deserialize(decoder: Decoder): List<CommonOption> {
        return ListSerializer(net.belteria.cibo.http.cibo.CommonOption.serializer()).deserialize(decoder).map { option ->
            CommonOption(option.key, option.value)
        }
    }

    override fun serialize(encoder: Encoder, value: List<CommonOption>) {
        ListSerializer(CommonOption.serializer()).serialize(encoder, value)
    }

}
