/*
 * Decodes OrderResult JSON with jsonNonstrict and checks the list that toMyTickets builds from it.
 * Storno tickets are dropped. A ticket with a quota becomes a CreditMyTicket followed by one
 * PurchasedMyTicket per detail, and a ticket with quota -1 becomes one PurchasedMyTicket. The
 * tests also fix where price, validity and authorization number are taken from: detail, ticket,
 * order or tracking.
 */
package net.belteria.ticketing.extension

import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import org.junit.Assert.assertEquals
import org.junit.Test

class TicketingDataExtensionsTest {
    private fun order(json: String) = jsonNonstrict.decodeFromString(OrderResult.serializer(), json).toMyTickets()

    @Test
    fun stornoSkippedCreditThenItsRidesNegativeQuotaOneTicket() {
        val tickets = order("""{"id":1,"bookingDate":"b","tickets":[
            {"id":2,"ticketId":"storno","allowedQuota":3},
            {"id":3,"ticketId":"TEN","allowedQuota":8,"usedQuota":2,"details":[{"id":4,"price":2.5,"usedQuota":1},{"id":5,"price":2.5}]},
            {"id":6,"ticketId":"DAY","allowedQuota":-1,"validFrom":"f","details":[{"id":7,"price":7.6},{"id":8}]}]}""")
        // The storno entry is skipped, TEN yields the credit and its two rides, and DAY, with
        // quota -1, yields one ticket despite having two details.
        assertEquals(listOf("TEN", "TEN", "TEN", "DAY"), tickets.map { (it as? CreditMyTicket)?.ticketId ?: (it as PurchasedMyTicket).ticketId })
        val credit = tickets[0] as CreditMyTicket
        // The credit keeps allowedQuota 8 as its remainingQuota and usedQuota 2.
        assertEquals(8 to 2, credit.remainingQuota to credit.usedQuota)
        // The rides are the same objects that follow the credit in the flat list.
        assertEquals(tickets.subList(1, 3), credit.purchasedTickets)
        assertEquals(listOf(0.0, 2.5, 7.6), tickets.drop(1).map { (it as PurchasedMyTicket).price })
        val day = tickets[3] as PurchasedMyTicket
        // The day ticket uses its first detail's id 7 and takes validFrom from the ticket.
        assertEquals("7" to "f", day.detailId to day.validFrom)
    }

    @Test
    fun ciBoValidityFromTrackingPriceLessRefund() {
        val ticket = order("""{"id":1,"bookingDate":"b","productType":"CiBo","price":12.5,"refund":2.5,
            "tracking":{"departure":"2026-01-05T08:00:00","arrival":null},
            "tickets":[{"id":2,"allowedQuota":-1,"details":[{"id":3,"price":1.0,"validTo":"t"}]}]}""").single() as PurchasedMyTicket
        // validFrom comes from the tracking departure with Z appended; validTo comes from the
        // detail.
        assertEquals(listOf("2026-01-05T08:00:00Z", "t"), listOf(ticket.validFrom, ticket.validTo))
        // A null arrival becomes an empty string.
        assertEquals("2026-01-05T08:00:00Z" to "", ticket.tracking!!.departure to ticket.tracking!!.arrival)
        // The price is the order's 12.5 less the 2.5 refund, not the detail's 1.0.
        assertEquals(10.0, ticket.price, 0.0)
    }

    @Test
    fun detailAuthorizationNumberWinsOverTicket() {
        val tickets = order("""{"id":1,"bookingDate":"b","tickets":[
            {"id":2,"allowedQuota":-1,"authorizationNumber":"T","details":[{"id":3,"authorizationNumber":"D"}]},
            {"id":4,"allowedQuota":-1,"authorizationNumber":"T","details":[{"id":5,"authorizationNumber":""}]},
            {"id":6,"allowedQuota":-1}]}""")
        // A non-empty detail number wins, an empty one falls back to the ticket's T, and a ticket
        // with neither gives an empty string.
        assertEquals(listOf("D", "T", ""), tickets.map { (it as PurchasedMyTicket).authorizationNumber })
    }
}
