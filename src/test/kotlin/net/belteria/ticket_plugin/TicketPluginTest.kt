/*
 * Drives the ticketing plugin through MainActivity the way Dart would. Host sends calls on
 * belteria.ticketing/ticketingMethods and collects whatever arrives on
 * belteria.ticketing/ticketingEvents. setUp starts the servers, launches the activity and calls
 * init with backend URLs under that server, so every test begins with the plugin initialised. Many
 * methods answer only through an event: the test makes the call, then event() waits for and
 * removes the first collected event of the expected type. Other methods return their result
 * directly, often as JSON text that json() parses. Payment is switched on the server side through
 * ShopServer between calls.
 */
package net.belteria.ticket_plugin

import com.ixvatro.SWNCompanion.MainActivity
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.ShopServer
import standin.StandInServers

@RunWith(RobolectricTestRunner::class)
class TicketPluginTest {
    private lateinit var host: Host
    /**
     * Holds every event in arrival order; event() removes each one as it is consumed, so a later
     * wait for the same type finds the next one.
     */
    private val events = mutableListOf<Any?>()

    @Before
    fun setUp() {
        val server = StandInServers.start()
        host = Host(MainActivity::class.java)
        host.listen("belteria.ticketing/ticketingEvents") { events += it }
        host.launch()
        // The backends are passed as JSON strings holding only a url, while the product list URLs
        // are plain strings.
        call("init", mapOf(
            "efaBackend" to """{"url":"$server/efa"}""", "personalizationBackend" to """{"url":"$server/personalization"}""",
            "shopBackend" to """{"url":"$server/shop"}""", "directProductListUrl" to "$server/shop/products/direct",
            "fromTripProductListUrl" to "$server/shop/products/trip", "customerKey" to "vrn", "isDebugMode" to false
        ))
    }

    private fun call(method: String, arguments: Any? = null) = host.call("belteria.ticketing/ticketingMethods", method, arguments)

    private fun json(method: String, arguments: Any? = null) = Json.parseToJsonElement(call(method, arguments) as String)

    /**
     * The validity is passed as the string "3600" seconds, not as a number.
     */
    private fun login() = call("login", mapOf("token" to UUID.randomUUID().toString(), "validToInSecondsSinceNow" to "3600"))

    /** The data of the next event of [type], or an error event's whole JSON. */
    private fun event(type: String): JsonElement {
        // Tries up to 100 times with 0.05 s waits, giving an event about 5 seconds to arrive
        // before the AssertionError.
        repeat(100) {
            // The quotes around the type keep PRODUCT_VALIDATION from matching
            // ERROR_PRODUCT_VALIDATION or PRODUCT_DATA_FORM_VALIDATION.
            events.firstOrNull { "\"type\":\"$type\"" in it.toString() }?.let {
                events.remove(it)
                return if (it is Host.Error) Json.parseToJsonElement(it.message!!) else Json.parseToJsonElement(it as String).jsonObject["data"]!!
            }
            host.wait(0.05)
        }
        throw AssertionError("No $type event in $events")
    }

    /**
     * Throws if the element is not an object, if the field is absent, or if the field is not a
     * primitive.
     */
    private operator fun JsonElement.get(name: String) = jsonObject[name]!!.jsonPrimitive

    /**
     * Both masks default to 7, the three low bits together; timeAndStatusMasks uses single bits
     * and their sums to pick subsets.
     */
    private fun tickets(time: Int = 7, status: Int = 7) =
        json("getPurchasedTicketsV2", mapOf("timeFilterMask" to time, "ticketFilterMask" to status)).jsonArray

    /** Buys the products (product or form JSON), pays the order and answers its tickets. */
    private fun buy(vararg products: String): JsonArray {
        products.forEach { call("addToShoppingCart", mapOf("product" to it)) }
        call("purchaseShoppingCart")
        val order = event("PURCHASE_RESULT")
        // Before payment the order is UNPAID and lists no tickets; only after setPaid do its
        // tickets appear.
        assertEquals("UNPAID", order["status"].content)
        assertEquals("[]", tickets().toString())
        ShopServer.setPaid(order["orderId"].long)
        return tickets()
    }

    @Test
    fun productListsAndPurchasability() {
        assertEquals("", call("setLanguage", mapOf("languageCode" to "en")))
        call("directProducts", mapOf("updateProductList" to true))
        assertEquals("Day ticket", event("DIRECT_PRODUCTS").jsonArray[0]["name"].content)
        call("tripResultsProducts", mapOf("updateProductList" to true))
        event("TRIP_RESULTS_PRODUCTS")
        assertEquals(true, call("isDirectlyPurchasable", mapOf("productDataForm" to """{"key":"DAY"}""")))
        // SUB declares a holder field, so it cannot be bought directly; DAY declares no fields, so
        // it can.
        assertEquals(false, call("isDirectlyPurchasable", mapOf("productDataForm" to """{"key":"SUB","fields":["holder"]}""")))
        val form = """{"product":{"key":"SINGLE","fields":["origin"]},"values":{"origin":"%s"}}"""
        assertEquals(true, call("isFromTripResultPurchasable", mapOf("productDataForm" to form.format("A"))))
        // An empty value for the required origin counts as missing.
        assertEquals(false, call("isFromTripResultPurchasable", mapOf("productDataForm" to form.format(""))))
        assertEquals("SEM", json("externalProductList", mapOf("updateExternalProductList" to true)).jsonArray[0]["key"].content)
    }

    @Test
    fun validationNeedsLogin() {
        val product = mapOf("product" to """{"key":"SINGLE","price":3.1}""", "isDirectPurchase" to false)
        call("validateProduct", product)
        // Without a login, validation fails with 401.
        assertEquals(401, event("ERROR_PRODUCT_VALIDATION")["code"].int)
        login()
        call("validateProduct", product)
        assertEquals(true, event("PRODUCT_VALIDATION")["valid"].boolean)
        call("validateProductDataForm", mapOf("productDataForm" to """{"product":{"key":"SINGLE"},"values":{"origin":"A"}}"""))
        // The form gives only origin, so destination is reported as missing.
        assertEquals("""["destination"]""", event("PRODUCT_DATA_FORM_VALIDATION").jsonObject["missingFields"].toString())
        call("logout")
        call("validateProduct", product)
        // After logout, validation fails again.
        event("ERROR_PRODUCT_VALIDATION")
    }

    @Test
    fun favourites() {
        login()
        call("addFavouriteProduct", mapOf("product" to """{"key":"DAY"}""", "userId" to "7"))
        // The userId is sent as the string "7" and read back as the number 7.
        assertEquals(7, json("getFavouriteProducts").jsonArray.single()["userId"].int)
        // Deleting answers the remaining favourites as JSON text, which is empty here.
        assertEquals("[]", call("deleteFavouriteProduct", mapOf("product" to """{"key":"DAY"}""")))
    }

    @Test
    fun cartAndVouchers() {
        login()
        call("addToShoppingCart", mapOf("product" to """{"key":"TEN"}"""))
        call("addToShoppingCart", mapOf("product" to """{"key":"DAY"}"""))
        // The response to the third add lists all three cart items.
        val items = json("addToShoppingCart", mapOf("product" to """{"key":"SUB"}""")).jsonObject["items"]!!
        assertEquals(90.6, json("getShoppingCart")["total"].double, 0.0)
        call("removeItemFromShoppingCart", mapOf("shoppingCartItem" to items.jsonArray[0].toString()))
        // The batch remove takes a JSON array string; after two removals 58.0 of the 90.6 remains.
        val cart = json("removeItemsFromShoppingCart", mapOf("shoppingCartItems" to JsonArray(listOf(items.jsonArray[1])).toString()))
        assertEquals(58.0, cart["total"].double, 0.0)
        call("validateVoucherCode", mapOf("voucherCode" to "HALF"))
        // HALF halves 58.0 to 29.0.
        assertEquals(29.0, event("VOUCHER_VALIDATED")["total"].double, 0.0)
        call("validateVoucherCode", mapOf("voucherCode" to "NOPE"))
        assertEquals(404, event("ERROR_VOUCHER_VALIDATED")["code"].int)
        call("clearVoucher")
        // Clearing the voucher restores the full 58.0.
        assertEquals(58.0, event("VOUCHER_CLEARED")["total"].double, 0.0)
        call("clearShoppingCart")
        assertEquals(0.0, event("SHOPPING_CART_CLEARED")["total"].double, 0.0)
    }

    @Test
    fun paidOrderTickets() {
        login()
        // The tickets come back in the order the products were bought.
        val (day, sub) = buy("""{"key":"DAY"}""", """{"product":{"key":"SUB"},"values":{"holder":"E","dateOfBirth":"1990-05-01"}}""")
        val id = day["orderTicketId"].content
        // The barcode request takes the id as an Int, while downloadPdfInvoice and the cancel call
        // take it as a String.
        call("requestTicketBarcode", mapOf("id" to id.toInt()))
        val barcode = event("TICKET_BARCODE")["barcode"].content
        // A window from 2020 to 2100, starting at index 0 and capped at one ticket, yields the day
        // ticket whose barcode was just requested.
        call("getPurchasedTickets", mapOf("fromDate" to "2020-01-01T00:00:00Z", "toDate" to "2100-01-01T00:00:00Z", "index" to 0, "maxNumber" to 1))
        assertEquals(barcode, event("PURCHASED_TICKETS").jsonArray[0]["qrCode"].content)
        // The call returns a file path. ISO-8859-1 maps every byte to one character, so binary PDF
        // content reads without decoding errors.
        val pdf = File(call("downloadPdfInvoice", mapOf("id" to id)) as String).readText(Charsets.ISO_8859_1)
        // 65.60 is the total of the DAY and SUB order.
        assertTrue(pdf.startsWith("%PDF-") && "Total: 65.60 EUR" in pdf)
        call("sendCancelSubscriptionRequest", mapOf("ticketId" to id))
        // Cancelling a day ticket as a subscription gives 409.
        assertEquals(409, event("ERROR_SUBSCRIPTION_CANCELED")["code"].int)
        call("sendCancelSubscriptionRequest", mapOf("ticketId" to sub["orderTicketId"].content))
        assertEquals(true, event("SUBSCRIPTION_CANCELED")["canceled"].boolean)
    }

    @Test
    fun ciBoOrder() {
        // Dart listens anew after init: the events go to the new listener
        val relistened = mutableListOf<Any?>()
        // The new listener also feeds events, so event() keeps working, while relistened counts
        // only what arrives after relistening.
        host.listen("belteria.ticketing/ticketingEvents") { relistened += it; events += it }
        login()
        call("sendCreateCiBoOrderPayload", mapOf("createCiBoOrderPayload" to
            """{"ciBoId":4711,"price":3.4,"refund":0.4,"tracking":{"departure":"2026-01-05T08:00:00","arrival":"2026-01-05T08:25:00"}}"""))
        assertEquals("UNPAID", event("CREATE_CIBO_ORDER_RESULT")["status"].content)
        assertEquals("", call("getCiBoTicketDetails", mapOf("id" to "4711")))
        assertEquals("CiBo", event("CIBO_TICKET_DETAILS")["productType"].content)
        // Exactly the order result and the ticket details reached the new listener.
        assertEquals(2, relistened.size)
    }

    @Test
    fun ridesFromCredit() {
        login()
        val credit = buy("""{"key":"TEN"}""").single()
        call("getProductFromCredit", mapOf("creditMyTicket" to credit.toString()))
        // A ride from credit costs 0.0, so the purchase below needs no setPaid before its tickets
        // are listed.
        assertEquals(0.0, json("addToShoppingCart", mapOf("product" to event("PRODUCT_FROM_CREDIT").toString()))["total"].double, 0.0)
        call("purchaseShoppingCart")
        event("PURCHASE_RESULT")
        val (left, ride) = tickets()
        // The credit drops to 9 remaining as the one ride is recorded as used.
        assertEquals(9, left["remainingQuota"].int)
        assertEquals(1, ride["usedQuota"].int)
    }

    @Test
    fun timeAndStatusMasks() {
        login()
        val day = """{"product":{"key":"DAY"},"values":{"validFrom":"%s"}}"""
        // Of the three tickets bought, index 2 is the SUB.
        val sub = buy(day.format("2020-01-01T00:00:00Z"), day.format("2099-01-01T00:00:00Z"), """{"key":"SUB"}""")[2]
        call("sendCancelSubscriptionRequest", mapOf("ticketId" to sub["orderTicketId"].content))
        event("SUBSCRIPTION_CANCELED")
        // Time bit 1 finds only the 2020 day ticket, whose validTo is one day after its validFrom.
        assertEquals("2020-01-02T00:00:00Z", tickets(time = 1).single()["validTo"].content)
        assertEquals("2099-01-01T00:00:00Z", tickets(time = 4).single()["validFrom"].content)
        assertEquals(0, tickets(time = 2, status = 1).size)
        // Status bit 2 finds only the cancelled SUB.
        assertEquals("SUB", tickets(status = 2).single()["ticketId"].content)
        // 5 is 1 plus 4, and this combination selects two tickets.
        assertEquals(2, tickets(time = 5, status = 5).size)
    }

    @Test
    fun externalProductsPermitAndLogs() {
        login()
        call("saveExternalProduct", mapOf("product" to """{"key":"SEM","name":"S","validFrom":"2025-04-01T00:00:00Z"}""", "userId" to "7"))
        val id = event("EXTERNAL_PRODUCT_SAVED")["ticketId"].content
        call("getExternalProducts")
        assertEquals("2025-04-01T00:00:00Z", event("SAVED_EXTERNAL_PRODUCTS").jsonArray.single()["validFrom"].content)
        call("deleteExternalProduct", mapOf("externalMyTicketId" to id))
        // Deleting answers the remaining external products, which is empty here.
        assertEquals("[]", event("EXTERNAL_PRODUCT_DELETED").toString())
        call("uploadPermit", mapOf("imageByteArray" to byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 1)))
        // The five uploaded bytes are accepted and their size is reported.
        assertEquals(5, event("PERMIT_UPLOADED")["size"].int)
        call("uploadPermit", mapOf("imageByteArray" to "text".toByteArray()))
        // Plain text bytes are refused with 415.
        assertEquals(415, event("ERROR_PERMIT_UPLOADED")["code"].int)
        assertEquals("", call("setConsoleLoggingEnabled", mapOf("isDebugMode" to false)))
        // The single log file records the permit upload request path.
        assertTrue(File((call("getLogFilePaths") as List<*>).single() as String).readText().contains("/shop/permits"))
    }
}
