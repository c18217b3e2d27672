/*
 * Builds the configuration for requests whose organization and client are both "vrn". isSupporting
 * decides whether this factory handles a request, and create then assembles a Configuration: one
 * network-based area of validity from validZone, a ban entry, a test-server flag derived from the
 * URL, and a rules factory. The rules factory is a lambda kept inside the configuration and run
 * later for each ticket. It adds three suggestion and reminder rules after whatever
 * ETarif.basicRules returns.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.ExitVehicleBeOutSuggestionRule
import net.belteria.cibo.supervisor.rules.LeftStationITSuggestionRule
import net.belteria.cibo.supervisor.rules.RemindToCheckOutRule
import net.belteria.common.util.DateTime

class VRNFactory : IFactory {

    /**
     * Both strings must match exactly and the url is ignored, so ("vrn", "other", anyUrl) returns
     * false.
     */
    override fun isSupporting(organization: String, client: String, url: String): Boolean {
        return organization == "vrn" && client == "vrn"
    }

    /**
     * A new Net named "vrn" is built on every call, from a fixed set of own network numbers and a
     * one-element external set.
     */
    private fun validZone(): Configuration.AreaOfValidity.Net {
        val ownNets = setOf(
                2, 26, 162, 173, 174, 183, 193, 195, 213, 217, 218, 222, 233, 242, 300, 310, 312, 313,
                314, 316, 317, 318, 320, 321, 322, 323, 325, 327, 330, 331, 332, 333, 340, 341, 343, 345,
                346, 348, 349, 350, 351, 352, 360, 361, 362, 364, 370, 372, 374, 375, 377, 380, 381, 383,
                400, 401, 402, 403, 404, 406, 407, 408, 409, 410, 412, 413, 414, 415, 416, 418, 420, 422,
                423, 424, 425, 426, 427, 428, 429, 430, 435, 450, 451, 452, 453, 454, 455, 456, 457, 458,
                459, 460, 461, 462, 463, 464, 465, 466, 467, 468, 470, 471, 472, 473, 474, 476, 477, 480,
                541, 542, 640, 641, 642, 643, 644, 645, 646, 660, 661, 670, 671)
        val externalNets = setOf(
                12)
        return Configuration.AreaOfValidity.Net("vrn", ownNets, externalNets)
    }

    /**
     * areaOfValidity carries the single Net in its first list and an empty second list, while
     * areaBans is the reverse: an empty first list and one entry in the second.
     */
    override fun create(organization: String, client: String, url: String, options: IFactory.Options): Configuration {
        // The lambda computes now each time it runs, not once in create. A null timeDifference
        // counts as 0, so now is then the plain current DateTime. The basic rules come first in
        // the returned list, and the three added rules follow in the order written.
        return Configuration(organization, client, url,
                appName = "Cibo",
                areaOfValidity = Configuration.AreaOfValidity(
                        listOf(validZone()),
                        emptyList()
                ),
                areaBans = Configuration.AreaOfValidity(
                        emptyList(),
                        listOf("de:11")
                ),
                testServer = TestServer.isTestServer(url),
                rulesFactory = { ticket, configuration ->
                    val now = DateTime().plus(configuration.timeDifference ?: 0)
                    ETarif.basicRules(ticket, configuration, options) + listOf(
                            LeftStationITSuggestionRule(),
                            ExitVehicleBeOutSuggestionRule(),
                            RemindToCheckOutRule(now)
                    )
                }
        )
    }
}
