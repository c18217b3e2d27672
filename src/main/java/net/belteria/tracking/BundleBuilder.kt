package net.belteria.tracking

import kotlinx.serialization.Serializable
import net.belteria.common.util.jsonNonstrict

/**
 * Collects events, e.g. of one navigation, and writes them with a description as one JSON bundle.
 */
class BundleBuilder(private val description: String? = null) {

    @Serializable
    private data class Bundle(val description: String?, val events: List<Event>)

    private val events = mutableListOf<Event>()

    fun addEvent(event: Event) = synchronized(events) { events.add(event) }

    fun build(): String = synchronized(events) {
        jsonNonstrict.encodeToString(Bundle.serializer(), Bundle(description, events.toList()))
    }
}
