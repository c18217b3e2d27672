/*
 * Builds the base rule list of an eTarif trip from its ticket and configuration.
 */
package net.belteria.cibo.configuration.factory

import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.supervisor.rules.DummyNotificationRule
import net.belteria.cibo.supervisor.rules.MaxStopStayDurationSuggestionRule
import net.belteria.cibo.supervisor.rules.MaxTravelTimeRule
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.supervisor.rules.ValidTrafficNetworkRule
import net.belteria.common.util.parseIso8601

/**
 * MaxTravelTimeRule is included only when both validFrom and validTo parse as ISO 8601. Otherwise
 * listOfNotNull drops it and the other four rules remain, in order.
 */
object ETarif {

    /**
     * The rules every eTarif trip has; the max travel time follows the ticket's validity.
     */
    fun basicRules(ticket: Ticket, configuration: Configuration, options: IFactory.Options): List<Rule> =
        listOfNotNull(
            ticket.validFrom.parseIso8601()?.let { from ->
                ticket.validTo.parseIso8601()?.let { MaxTravelTimeRule(from, it) }
            },
            ValidTrafficNetworkRule(configuration.areaOfValidity),
            MockLocationRule(),
            MaxStopStayDurationSuggestionRule(),
            DummyNotificationRule()
        )
}
