/*
 * Sends the SDK's shop, cart, order and personalization calls as HTTP requests and answers each
 * through a callback, mostly with the server's JSON text unchanged. Every call ends in request,
 * which fixes the headers at once, runs the exchange in a coroutine on mainDispatcher and turns a
 * failed status or a thrown exception into a BelteriaError. Between calls the manager keeps state:
 * the token and its end time from login, product lists cached by URL that the purchasability
 * checks read, and the last cart text, which cart calls replace and a successful purchase clears.
 */
package net.belteria.ticketing

import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.belteria.common.error.BelteriaError
import net.belteria.common.http.HTTPClient
import net.belteria.common.http.HTTPMethod
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.common.util.concurrent.mainDispatcher
import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.Product
import net.belteria.ticketing.data.shop.ProductDataForm
import net.belteria.ticketing.extension.toExternalMyTicket
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend

/** Called on the main thread with a value or an error. */
typealias TicketCallback<T> = (T?, BelteriaError?) -> Unit

/**
 * Talks to the shop and personalization servers; answers the SDK doesn't read pass through as JSON text.
 */
class TicketManager internal constructor(
    private val customerKey: String,
    private val personalization: PersonalizationBackend,
    private val shop: ShopBackend,
    private val directProductListUrl: String,
    private val fromTripProductListUrl: String,
    private val context: Context
) {
    private val logger = Logging.logger("TicketManager")
    private val http = HTTPClient()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and the requests after
     * it; every launch runs on mainDispatcher, so callbacks are made there.
     */
    private val scope = CoroutineScope(SupervisorJob() + mainDispatcher)
    private var token: String? = null
    private var tokenValidUntil = 0L
    private var language = Locale.getDefault().language
    /** Product lists by URL, as last loaded. */
    private val productLists = HashMap<String, String>()

    /** The cart as the shop last returned it; null before any cart call and after a purchase. */
    var shoppingCart: String? = null
        private set

    /**
     * expirationMillis is a span from now, not an instant: login("t", 3600000) at time 1000 gives
     * tokenValidUntil 3601000, and the token is sent until then.
     */
    fun login(token: String, expirationMillis: Long) {
        this.token = token
        tokenValidUntil = System.currentTimeMillis() + expirationMillis
    }

    fun logout() {
        token = null
        shoppingCart = null
    }

    /**
     * Reaches only requests started later, since request reads language when it builds the
     * headers.
     */
    fun setLanguage(languageCode: String) {
        language = languageCode
    }

    /**
     * Cached under the URL given at construction; isDirectlyPurchasable answers false until this
     * list has loaded, and update true forces a reload.
     */
    fun getDirectProducts(update: Boolean, callback: TicketCallback<String>) =
        productList(directProductListUrl, update, callback)

    fun getTripResultsProducts(update: Boolean, callback: TicketCallback<String>) =
        productList(fromTripProductListUrl, update, callback)

    fun getExternalProductList(update: Boolean, callback: TicketCallback<String>) =
        productList("${shop.url}/products/external", update, callback)

    /**
     * product is spliced in as raw JSON text, so it must be valid JSON itself: {"key":"a"} with
     * true gives {"product":{"key":"a"},"directPurchase":true}.
     */
    fun validateProduct(product: String, isDirectPurchase: Boolean, callback: TicketCallback<String>) =
        shop(HTTPMethod.POST, "products/validate", """{"product":$product,"directPurchase":$isDirectPurchase}""", callback)

    fun validateProductDataForm(productDataForm: String, callback: TicketCallback<String>) =
        shop(HTTPMethod.POST, "products/validateForm", productDataForm, callback)

    /** True when the form's product is in the loaded trip-result list and its fields are filled. */
    fun isFromTripResultPurchasable(productDataForm: String): Boolean {
        val form = jsonNonstrict.decodeFromString(ProductDataForm.serializer(), productDataForm)
        // Every field the product names needs a non-blank value: fields ["name","dob"] with values
        // {"name":"A","dob":" "} fails on dob. A product with no fields passes once listed; a
        // never-loaded list gives false.
        return isListed(fromTripProductListUrl, form.product) && form.product.fields.all { !form.values[it].isNullOrBlank() }
    }

    /** True when the product is in the loaded direct list and needs no form. */
    fun isDirectlyPurchasable(product: String): Boolean {
        val parsed = jsonNonstrict.decodeFromString(Product.serializer(), product)
        // Listing is matched by key alone, and any field at all means the product needs a form, so
        // it is not directly purchasable.
        return isListed(directProductListUrl, parsed) && parsed.fields.isEmpty()
    }

    fun getFavouriteProducts(callback: TicketCallback<String>) =
        personalization(HTTPMethod.GET, "favourites", null, callback) { it }

    fun addFavouriteProduct(product: String, userId: Long, callback: TicketCallback<String>) =
        personalization(HTTPMethod.POST, "favourites", userProduct(product, userId), callback) { it }

    fun deleteFavouriteProduct(product: String, callback: TicketCallback<String>) {
        // Only the key is read; it is URL-encoded into the path, so a key "a b" becomes
        // favourites/a+b.
        val key = jsonNonstrict.decodeFromString(Product.serializer(), product).key
        personalization(HTTPMethod.DELETE, "favourites/${URLEncoder.encode(key, "UTF-8")}", null, callback) { it }
    }

    fun addToShoppingCart(product: String, callback: TicketCallback<String>) =
        cart(HTTPMethod.POST, "cart/items", product, callback)

    /**
     * Wraps the one item into a JSON array, e.g. {"id":1} becomes [{"id":1}], and uses the batch
     * removal.
     */
    fun removeItemFromShoppingCart(item: String, callback: TicketCallback<String>) =
        removeItemsFromShoppingCart("[$item]", callback)

    fun removeItemsFromShoppingCart(items: String, callback: TicketCallback<String>) =
        cart(HTTPMethod.POST, "cart/remove", items, callback)

    /**
     * On success even an empty answer becomes shoppingCart, as "", since cart skips only a null
     * value.
     */
    fun clearShoppingCart(callback: TicketCallback<String>) = cart(HTTPMethod.DELETE, "cart", null, callback)

    fun validateVoucherCode(voucherCode: String, callback: TicketCallback<String>) =
        cart(HTTPMethod.POST, "cart/voucher", buildJsonObject { put("code", voucherCode) }.toString(), callback)

    fun clearVoucher(callback: TicketCallback<String>) = cart(HTTPMethod.DELETE, "cart/voucher", null, callback)

    fun purchaseShoppingCart(callback: TicketCallback<String>) =
        shop(HTTPMethod.POST, "orders", null) { order, error ->
            if (error == null) shoppingCart = null
            // The cart is cleared before the callback runs, so the callback already sees null; a
            // failed order keeps the cart.
            callback(order, error)
        }

    fun sendCreateOrderResultPayload(payload: String, callback: TicketCallback<String>) =
        shop(HTTPMethod.POST, "orders/result", payload, callback)

    fun sendCreateCiBoOrderPayload(payload: String, callback: TicketCallback<String>) =
        shop(HTTPMethod.POST, "orders/cibo", payload, callback)

    /** The tickets of the paid orders booked in the span; null is no limit. */
    fun getPurchasedTickets(fromTime: String?, toTime: String?, index: Int?, maxResults: Int?, callback: TicketCallback<List<MyTicket>>) {
        // Null parameters are left out and the rest URL-encoded: from "10:00", index 0 and the
        // rest null give from=10%3A00&index=0. With all null the URL ends in a bare "?".
        val query = listOf("from" to fromTime, "to" to toTime, "index" to index, "maxNumber" to maxResults)
            .filter { it.second != null }.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }
        // Each order is expanded by toMyTickets and the tickets joined in order; a body that is
        // not an order list throws inside request's try and reaches the callback as code -1.
        request(HTTPMethod.GET, "${shop.url}/orders?$query", null, callback) { body ->
            jsonNonstrict.decodeFromString(ListSerializer(OrderResult.serializer()), body.decodeToString()).flatMap { it.toMyTickets() }
        }
    }

    /**
     * Like [getPurchasedTickets], keeping the tickets whose time and status bits meet the masks:
     * time [PAST], [CURRENT], [FUTURE]; status [ACTIVE], [CANCELED], [REFUNDED].
     */
    fun getPurchasedTicketsV2(
        fromTime: String?, toTime: String?, index: Int?, maxResults: Int?, timeFilterMask: Int, statusMask: Int,
        callback: TicketCallback<List<MyTicket>>
    ) = getPurchasedTickets(fromTime, toTime, index, maxResults) { tickets, error ->
        callback(tickets?.filter { timeBit(it) and timeFilterMask != 0 && statusBits(it) and statusMask != 0 }, error)
    }

    fun requestBarcode(ticketId: Long, callback: TicketCallback<String>) =
        shop(HTTPMethod.GET, "tickets/$ticketId/barcode", null, callback)

    fun getCiBoTicketDetails(ciBoId: String, callback: TicketCallback<String>) =
        shop(HTTPMethod.GET, "orders/cibo/$ciBoId", null, callback)

    /** Saves the invoice of the ticket's order as a PDF file and answers its path. */
    fun downloadPdfInvoice(ticketId: Long, callback: TicketCallback<String>) =
        request(HTTPMethod.GET, "${shop.url}/tickets/$ticketId/invoice", null, callback) { body ->
            File(context.filesDir, "invoices").apply { mkdirs() }.resolve("invoice-$ticketId.pdf").apply { writeBytes(body) }.path
        }

    fun sendCancelSubscriptionRequest(ticketId: String, callback: TicketCallback<String>) =
        shop(HTTPMethod.POST, "tickets/$ticketId/cancel", null, callback)

    fun getProductFromCredit(creditMyTicket: String, callback: TicketCallback<String>) =
        shop(HTTPMethod.POST, "products/fromCredit", creditMyTicket, callback)

    fun saveExternalProduct(product: String, userId: Long, callback: TicketCallback<ExternalMyTicket>) =
        personalization(HTTPMethod.POST, "external", userProduct(product, userId), callback) {
            // A record that fails to decode reaches the callback as code -1, like any exception in
            // parse.
            jsonNonstrict.decodeFromString(PersonalizationTicket.serializer(), it).toExternalMyTicket()
        }

    fun getSavedExternalProducts(callback: TicketCallback<List<ExternalMyTicket>>) =
        personalization(HTTPMethod.GET, "external", null, callback) { body ->
            jsonNonstrict.decodeFromString(ListSerializer(PersonalizationTicket.serializer()), body).map { it.toExternalMyTicket() }
        }

    fun deleteSavedExternalProduct(externalMyTicketId: String, callback: TicketCallback<String>) =
        personalization(HTTPMethod.DELETE, "external/$externalMyTicketId", null, callback) { it }

    fun uploadPermit(image: ByteArray, callback: TicketCallback<String>) =
        request(HTTPMethod.POST, "${shop.url}/permits", image, callback) { it.decodeToString() }

    private fun productList(url: String, update: Boolean, callback: TicketCallback<String>) {
        val cached = productLists[url]
        // A cached list is answered at once, within this call, with no request or coroutine;
        // update true or an empty cache falls through to a request.
        if (!update && cached != null) return callback(cached, null)
        // Only a successful body is stored, so a failed reload answers the error and keeps the
        // older list.
        request(HTTPMethod.GET, url, null, callback) { it.decodeToString().also { list -> productLists[url] = list } }
    }

    /**
     * Decodes the cached list again on every check; no cached list gives false, and text that
     * isn't a product array throws.
     */
    private fun isListed(url: String, product: Product) = productLists[url]?.let { list ->
        jsonNonstrict.decodeFromString(ListSerializer(Product.serializer()), list).any { it.key == product.key }
    } ?: false

    private fun userProduct(product: String, userId: Long) =
        buildJsonObject { put("userId", userId); put("product", Json.parseToJsonElement(product)) }.toString()

    /**
     * value is null on every error, so a failed cart call leaves shoppingCart as it was.
     */
    private fun cart(method: HTTPMethod, path: String, body: String?, callback: TicketCallback<String>) =
        shop(method, path, body) { cart, error ->
            if (cart != null) shoppingCart = cart
            callback(cart, error)
        }

    private fun shop(method: HTTPMethod, path: String, body: String?, callback: TicketCallback<String>) =
        request(method, "${shop.url}/$path", body?.toByteArray(), callback) { it.decodeToString() }

    private fun <T> personalization(method: HTTPMethod, path: String, body: String?, callback: TicketCallback<T>, parse: (String) -> T) =
        request(method, "${personalization.url}/products/$path", body?.toByteArray(), callback) { parse(it.decodeToString()) }

    /** Sends the language, the customer key and, while the login lasts, the token. */
    private fun <T> request(method: HTTPMethod, url: String, body: ByteArray?, callback: TicketCallback<T>, parse: (ByteArray) -> T) {
        // Headers are fixed here, before launch, so later language or token changes don't reach
        // this request.
        val headers = mutableMapOf("Accept-Language" to language, "Customer-Key" to customerKey)
        token?.takeIf { System.currentTimeMillis() < tokenValidUntil }?.let { headers["Authorization"] = "Bearer $it" }
        scope.launch {
            logger.info { "$method $url" }
            val (value, error) = try {
                val response = http.request(method, url, headers, body)
                val bytes = response.body ?: ByteArray(0)
                // Only a success status reaches parse; otherwise the status code and body text
                // form the error, e.g. 404 with body "gone" gives BelteriaError(404, "gone").
                if (response.statusCode.isSuccessful) parse(bytes) to null
                else null to BelteriaError(response.statusCode.code, bytes.decodeToString())
            } catch (error: Exception) {
                logger.error(error) { "$method $url failed" }
                // Any exception, also one from parse, becomes code -1 with the exception's
                // message.
                null to BelteriaError(-1, error.message)
            }
            callback(value, error)
        }
    }

    companion object {
        /**
         * One bit per time case, so a mask of PAST or FUTURE, 5, keeps both ended and coming
         * tickets.
         */
        const val PAST = 1
        const val CURRENT = 2
        const val FUTURE = 4
        const val ACTIVE = 1
        const val CANCELED = 2
        const val REFUNDED = 4

        /** An empty or unreadable validity bound counts as open. */
        private fun timeBit(ticket: MyTicket): Int {
            val now = DateTime()
            return when {
                // Ended is tested first, so each ticket gets exactly one time bit: ended gives
                // PAST, else not yet begun gives FUTURE, else CURRENT.
                ISO8601Formatter.parse(ticket.validTo)?.let { it < now } == true -> PAST
                ISO8601Formatter.parse(ticket.validFrom)?.let { it > now } == true -> FUTURE
                else -> CURRENT
            }
        }

        /**
         * canceled and refunded may both be set, giving 6, and ACTIVE only when neither is; a
         * statusMask of CANCELED thus keeps a ticket that was also refunded.
         */
        private fun statusBits(ticket: MyTicket) =
            (if (ticket.canceled) CANCELED else 0) or (if (ticket.refunded) REFUNDED else 0) or
                (if (!ticket.canceled && !ticket.refunded) ACTIVE else 0)
    }
}
