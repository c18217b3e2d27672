package net.belteria.cibo.configuration

import net.belteria.cibo.Ticket
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.tracking.Event

/**
 * The settings of one organization and client at one server, and the rules of their trips.
 */
class Configuration(
    val organization: String,
    val client: String,
    val baseUrl: String,
    val appName: String,
    val areaOfValidity: AreaOfValidity,
    val areaBans: AreaOfValidity,
    val testServer: Boolean,
    val rulesFactory: (Ticket, Configuration) -> List<Rule>
) {
    /**
     * Seconds from local to server time, from the server's Date header; null until a response came.
     */
    var timeDifference: Int? = null

    val key: String
        get() = "${organization}_$client"

    /**
     * A stop is allowed when its id starts with one of the prefixes or it lies in one of the nets,
     * by a net number (own or external) under the net's key.
     */
    class AreaOfValidity(val nets: List<Net>, val idPrefixes: List<String>) {

        class Net(val key: String, val ownNets: Set<Int>, val externalNets: Set<Int>)

        fun isAllowed(stop: Event.StopInfo): Boolean =
            idPrefixes.any { stop.id?.startsWith(it) == true } || nets.any { net ->
                stop.nets.orEmpty().any {
                    it.name == net.key && (it.number in net.ownNets || it.number in net.externalNets)
                }
            }
    }
}
