/*
 * Bridges Flutter calls to a TicketManager. Calls given a MethodChannel.Result answer through
 * answer(), which replies once with the converted data or an error. The others pass event(type),
 * which sends the outcome as a typed JSON event, or as an error event with the ERROR_ prefix,
 * through the event sink. Events go out on the UI thread through the activity, so they arrive only
 * after setActivity and setEventSink. Every call does nothing and returns null until
 * setTicketManager runs.
 */
package net.belteria.ticket_plugin

import android.app.Activity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import net.belteria.ticketing.TicketCallback
import net.belteria.ticketing.TicketManager

/**
 * Implements the ticketing SDK actions used by the Flutter plugin. Calls that get the method
 * channel's result answer through it, the others with an event of their own type.
 */
class FlutterTicketManager {
    /**
     * Null until setTicketManager runs; calls return null while it is unset.
     */
    private var ticketManager: TicketManager? = null
    private var activity: Activity? = null
    /**
     * Events are dropped while this is null.
     */
    private var eventSink: EventChannel.EventSink? = null

    /** Every error carries this code; the failed call's type travels inside the JSON message. */
    private val errorCode = "ErrorCode"

    fun setTicketManager(ticketManager: TicketManager) {
        this.ticketManager = ticketManager
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setEventSink(eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
    }

    /**
     * Synchronous calls hand back the TicketManager's return value as it is, or null when there is
     * no manager.
     */
    fun login(token: String, expirationMillis: Long) = ticketManager?.login(token, expirationMillis)

    fun logout() = ticketManager?.logout()

    fun setLanguage(languageCode: String) = ticketManager?.setLanguage(languageCode)

    /**
     * The answer comes later, as a DIRECT_PRODUCTS event or an ERROR_DIRECT_PRODUCTS error event.
     */
    fun getDirectProducts(update: Boolean) = ticketManager?.getDirectProducts(update, event("DIRECT_PRODUCTS"))

    fun getTripResultsProducts(update: Boolean) = ticketManager?.getTripResultsProducts(update, event("TRIP_RESULTS_PRODUCTS"))

    fun getExternalProductList(update: Boolean, result: MethodChannel.Result) =
        ticketManager?.getExternalProductList(update, answer(result))

    fun validateProduct(product: String, isDirectPurchase: Boolean) =
        ticketManager?.validateProduct(product, isDirectPurchase, event("PRODUCT_VALIDATION"))

    fun validateProductDataForm(productDataForm: String) =
        ticketManager?.validateProductDataForm(productDataForm, event("PRODUCT_DATA_FORM_VALIDATION"))

    /**
     * Answered directly, with no callback or event.
     */
    fun isFromTripResultPurchasable(productDataForm: String) = ticketManager?.isFromTripResultPurchasable(productDataForm)

    fun isDirectlyPurchasable(product: String) = ticketManager?.isDirectlyPurchasable(product)

    fun getFavouriteProducts(result: MethodChannel.Result) = ticketManager?.getFavouriteProducts(answer(result))

    fun addFavouriteProduct(product: String, userId: Long, result: MethodChannel.Result) =
        ticketManager?.addFavouriteProduct(product, userId, answer(result))

    fun deleteFavouriteProduct(product: String, result: MethodChannel.Result) =
        ticketManager?.deleteFavouriteProduct(product, answer(result))

    fun addToShoppingCart(product: String, result: MethodChannel.Result) =
        ticketManager?.addToShoppingCart(product, answer(result))

    fun removeItemFromShoppingCart(item: String, result: MethodChannel.Result) =
        ticketManager?.removeItemFromShoppingCart(item, answer(result))

    fun removeItemsFromShoppingCart(items: String, result: MethodChannel.Result) =
        ticketManager?.removeItemsFromShoppingCart(items, answer(result))

    fun clearShoppingCart() = ticketManager?.clearShoppingCart(event("SHOPPING_CART_CLEARED"))

    /**
     * Reads the cart property directly, with no callback.
     */
    fun getShoppingCart() = ticketManager?.shoppingCart

    fun validateVoucherCode(voucherCode: String) = ticketManager?.validateVoucherCode(voucherCode, event("VOUCHER_VALIDATED"))

    fun clearVoucher() = ticketManager?.clearVoucher(event("VOUCHER_CLEARED"))

    fun purchaseShoppingCart() = ticketManager?.purchaseShoppingCart(event("PURCHASE_RESULT"))

    fun sendCreateOrderResultPayload(payload: String) =
        ticketManager?.sendCreateOrderResultPayload(payload, event("CREATE_ORDER_RESULT"))

    fun sendCreateCiBoOrderPayload(payload: String) =
        ticketManager?.sendCreateCiBoOrderPayload(payload, event("CREATE_CIBO_ORDER_RESULT"))

    /**
     * The ticket data becomes JSON through JsonConverterHelper.toJson instead of the default
     * toString.
     */
    fun getPurchasedTickets(fromTime: String, toTime: String, index: Int, maxResults: Int) =
        ticketManager?.getPurchasedTickets(fromTime, toTime, index, maxResults, event("PURCHASED_TICKETS") { JsonConverterHelper.toJson(it) })

    /**
     * The nullable filters are passed on unchanged; the reply is the converted JSON.
     */
    fun getPurchasedTicketsV2(
        fromTime: String?, toTime: String?, index: Int?, maxResults: Int?, timeFilterMask: Int, statusMask: Int,
        result: MethodChannel.Result
    ) = ticketManager?.getPurchasedTicketsV2(
        fromTime, toTime, index, maxResults, timeFilterMask, statusMask, answer(result) { JsonConverterHelper.toJson(it) }
    )

    fun requestBarcode(ticketId: Long) = ticketManager?.requestBarcode(ticketId, event("TICKET_BARCODE"))

    fun getCiBoTicketDetails(id: String) = ticketManager?.getCiBoTicketDetails(id, event("CIBO_TICKET_DETAILS"))

    /**
     * Answers the path of the saved PDF file.
     */
    fun downloadPdfInvoice(ticketId: Long, result: MethodChannel.Result) =
        ticketManager?.downloadPdfInvoice(ticketId, answer(result))

    fun sendCancelSubscriptionRequest(ticketId: String) =
        ticketManager?.sendCancelSubscriptionRequest(ticketId, event("SUBSCRIPTION_CANCELED"))

    fun getProductFromCredit(creditMyTicket: String) =
        ticketManager?.getProductFromCredit(creditMyTicket, event("PRODUCT_FROM_CREDIT"))

    fun saveExternalProduct(product: String, userId: Long) =
        ticketManager?.saveExternalProduct(product, userId, event("EXTERNAL_PRODUCT_SAVED") { JsonConverterHelper.toJson(it) })

    fun getSavedExternalProducts() =
        ticketManager?.getSavedExternalProducts(event("SAVED_EXTERNAL_PRODUCTS") { JsonConverterHelper.toJson(it) })

    fun deleteSavedExternalProduct(externalMyTicketId: String) =
        ticketManager?.deleteSavedExternalProduct(externalMyTicketId, event("EXTERNAL_PRODUCT_DELETED"))

    fun uploadPermit(image: ByteArray) = ticketManager?.uploadPermit(image, event("PERMIT_UPLOADED"))

    /**
     * Sends the SDK's answer as a {"type": type, "data": ...} event, or its error as an
     * "ERROR_<type>" error event.
     */
    private fun <T> event(type: String, convert: (T) -> String = { it.toString() }): TicketCallback<T> = { data, error ->
        if (error != null) onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_$type", error))
        else onHandleData(JsonConverterHelper.addTypeToJson(type, convert(data!!)))
    }

    /**
     * An error goes out with the fixed errorCode, the SDK's message and its numeric code as
     * details. Success data is asserted non-null with !!, then converted; by default it is passed
     * as it is.
     */
    private fun <T> answer(result: MethodChannel.Result, convert: (T) -> Any? = { it }): TicketCallback<T> = { data, error ->
        if (error != null) result.error(errorCode, error.message, error.code) else result.success(convert(data!!))
    }

    private fun onHandleError(error: String) {
        // The error event carries errorCode as its code and the JSON from convertErrorToJson as
        // its message; it is dropped when the activity or the sink is missing.
        activity?.runOnUiThread { eventSink?.error(errorCode, error, null) }
    }

    private fun onHandleData(data: String) {
        // Sent on the UI thread; dropped when the activity or the sink is null.
        activity?.runOnUiThread { eventSink?.success(data) }
    }
}
