/*
 * Bridges a Flutter app's Dart code to a native ticketing manager. Dart calls on the method
 * channel are dispatched by name in onMethodCall, which unpacks each argument map and forwards it
 * to the shared FlutterTicketManager. Async events reach Dart through the event channel's sink,
 * which is stored and handed to that manager. Engine attachment sets up the channels and context
 * and activity attachment supplies the activity; only after both may "init" build the manager.
 * Until then, calls that go through the manager do nothing, and most of them still reply with an
 * empty string.
 */
package net.belteria.ticket_plugin

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.serialization.InternalSerializationApi
import net.belteria.ticketing.TicketManagerFactory
import net.belteria.ticketing.http.efa.EfaBackend
import net.belteria.ticketing.http.personalization.PersonalizationBackend
import net.belteria.ticketing.http.shop.ShopBackend

/**
 * Flutter plugin whose shared state is the method channel, the latest event sink, the application
 * context, the current activity and the manager built by "init". The Android lifecycle callbacks
 * and Dart calls all read and write these fields.
 */
@InternalSerializationApi
class TicketPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Dart must open its method channel under this exact name, or calls never reach this handler.
     */
    private val methodChannelKey = "belteria.ticketing/ticketingMethods"
    /**
     * Name of the event stream Dart listens to; it must match the Dart side, like the method
     * channel name.
     */
    private val eventChannelKey = "belteria.ticketing/ticketingEvents"
    private lateinit var methodChannel: MethodChannel
    /**
     * Held here because Dart can start listening before "init"; the stored sink is then passed to
     * the manager once it is created.
     */
    private var eventSink: EventSink? = null
    private lateinit var context: Context
    private lateinit var activity: Activity
    /**
     * Stays null until "init" runs, so every branch reaches it with ?. and skips the work while it
     * is null.
     */
    var flutterTicketManager: FlutterTicketManager? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // The engine's dartExecutor serves as the binary messenger for the method channel.
        methodChannel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelKey)
        methodChannel.setMethodCallHandler(this)

        // The EventChannel is not kept in a field; only its stream handler matters, and that
        // handler writes to this plugin's fields.
        EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelKey)
            .setStreamHandler(object : EventChannel.StreamHandler {
                // Each new listen replaces the stored sink and forwards it at once to a manager if
                // one exists.
                override fun onListen(arguments: Any?, events: EventSink) {
                    eventSink = events
                    flutterTicketManager?.setEventSink(events)
                }

                // Clearing both copies stops events from being sent after Dart cancels the stream.
                override fun onCancel(arguments: Any?) {
                    eventSink = null
                    flutterTicketManager?.setEventSink(null)
                }
            })

        // Application context rather than an activity, so it outlives activity changes; the
        // factory and getLogFilePaths use it.
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Arguments arrive untyped, so each branch casts them. A wrong type or a missing required key
     * throws inside this call instead of producing an error reply.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> {
                // Every key read here is required, and each cast throws if its value is absent or
                // of another type.
                val initArgs = (call.arguments as Map<String, Any>)
                // The three backend configurations arrive as JSON strings; the !! below makes a
                // null parse result throw before any manager is created.
                val efaBackend = EfaBackend.fromJson(initArgs["efaBackend"] as String)
                val personalizationBackend = PersonalizationBackend.fromJson(initArgs["personalizationBackend"] as String)
                val shopBackend = ShopBackend.fromJson(initArgs["shopBackend"] as String)
                val directProductListUrl = initArgs["directProductListUrl"] as String
                val fromTripProductListUrl = initArgs["fromTripProductListUrl"] as String
                val customerKey = initArgs["customerKey"] as String
                val isDebugMode = initArgs["isDebugMode"] as Boolean
                // Logging is set before the factory call so the chosen setting already applies
                // while the manager is being created.
                TicketManagerFactory.setConsoleLoggingEnabled(isDebugMode)
                // Each "init" builds a fresh manager that replaces any earlier one.
                flutterTicketManager = FlutterTicketManager().apply {
                    setTicketManager(
                        TicketManagerFactory.create(
                            customerKey,
                            personalizationBackend!!,
                            shopBackend!!,
                            efaBackend!!,
                            directProductListUrl,
                            fromTripProductListUrl,
                            context
                        )
                    )
                }
                // activity is lateinit and set only when an activity attaches, so "init" must come
                // after the plugin is attached to an activity or this line throws.
                flutterTicketManager?.setActivity(activity)
                // A sink Dart opened before "init" is handed over here; a later onListen hands
                // over its own.
                flutterTicketManager?.setEventSink(eventSink)
                // Init answers with an empty string once the manager, activity and sink are wired
                // up.
                result.success("")
            }
            "login" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    val token = arguments["token"] as String
                    // The lifetime arrives as a string of seconds and is passed on in
                    // milliseconds; for example, "3600" becomes 3600000. A non-numeric string
                    // throws NumberFormatException.
                    val expiration = (arguments["validToInSecondsSinceNow"] as String).toLong() * 1000
                    flutterTicketManager?.login(token, expiration)
                    result.success("")
                }
            }
            "requestTicketBarcode" -> {
                (call.arguments as Map<String, Any>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val ticketId = (arguments["id"] as Number).toLong()
                        // The id is read as Number and widened because the standard codec delivers
                        // a Dart int as Integer or Long depending on its size.
                        manager.requestBarcode(ticketId)
                    }
                    // The reply goes out right away and does not wait for the barcode request to
                    // finish.
                    result.success("")
                }
            }
            "getPurchasedTicketsV2" -> {
                (call.arguments as Map<String, Any>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val fromTime = arguments["fromDate"] as String?
                        val toTime = arguments["toDate"] as String?
                        val index = arguments["index"] as Int?
                        val maxResults = arguments["maxNumber"] as Int?
                        val timeFilterMask = arguments["timeFilterMask"] as Int
                        // Dates, index and count may be null here, but both masks are required, so
                        // a missing mask throws.
                        val statusMask = arguments["ticketFilterMask"] as Int
                        // The Result is handed to the manager, which sends the reply; when no
                        // manager exists, this branch sends none.
                        manager.getPurchasedTicketsV2(fromTime, toTime, index, maxResults, timeFilterMask, statusMask, result)
                    }
                }

            }
            "getPurchasedTickets" -> {
                (call.arguments as Map<String, Any>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val fromTime = arguments["fromDate"] as String
                        // Unlike the V2 call, every argument here is required and non-null.
                        val toTime = arguments["toDate"] as String
                        val index = arguments["index"] as Int
                        val maxResults = arguments["maxNumber"] as Int
                        // The reply is sent below without waiting for the tickets.
                        manager.getPurchasedTickets(fromTime, toTime, index, maxResults)
                    }
                    result.success("")
                }
            }
            "externalProductList" -> {
                (call.arguments as Map<String, Boolean>).let { arguments ->
                    val listAfterProduct = arguments["updateExternalProductList"] as Boolean
                    // The manager owns the reply here, so nothing answers when "init" has not run.
                    flutterTicketManager?.getExternalProductList(listAfterProduct, result)
                }
            }
            "clearVoucher" -> {
                // Runs without arguments and needs only an initialised manager.
                flutterTicketManager?.clearVoucher()
                result.success("")
            }
            "validateVoucherCode" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val voucherCode = arguments["voucherCode"] as String
                        // The outcome of validation does not affect the reply, which is always an
                        // empty string.
                        manager.validateVoucherCode(voucherCode)
                    }
                    result.success("")
                }
            }

            "deleteExternalProduct" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val externalMyTicketId = arguments["externalMyTicketId"] as String
                        // The reply does not depend on whether the deletion succeeds.
                        manager.deleteSavedExternalProduct(externalMyTicketId)
                    }
                    result.success("")
                }
            }
            "uploadPermit" -> {
                (call.arguments as Map<String, Any>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val imageByteArray = arguments["imageByteArray"] as ByteArray
                        // A Dart Uint8List arrives as a Kotlin ByteArray through the standard
                        // codec, which is why the value is cast directly.
                        manager.uploadPermit(imageByteArray)
                    }
                    result.success("")
                }

            }
            "sendCreateOrderResultPayload" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val payload = arguments["createOrderResultPayload"] as String
                        // The payload string is forwarded unchanged, and the reply does not wait
                        // for it to be processed.
                        manager.sendCreateOrderResultPayload(payload)
                    }
                    result.success("")
                }
            }
            "sendCreateCiBoOrderPayload" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val payload = arguments["createCiBoOrderPayload"] as String
                        // Same pattern as the order result payload, but under a different key and
                        // manager method.
                        manager.sendCreateCiBoOrderPayload(payload)
                    }
                    result.success("")
                }
            }

            "getProductFromCredit" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val creditMyTicket = arguments["creditMyTicket"] as String
                        // Forwarded as an opaque string, and the reply is sent without waiting for
                        // the product.
                        manager.getProductFromCredit(creditMyTicket)
                    }
                    result.success("")
                }
            }
            "setConsoleLoggingEnabled" -> {
                (call.arguments as Map<String, Any>).let { arguments ->
                    val isDebugMode = arguments["isDebugMode"] as Boolean
                    // Calls the factory directly, so logging can be toggled before or after
                    // "init".
                    TicketManagerFactory.setConsoleLoggingEnabled(isDebugMode)
                }
                result.success("")
            }
            "getLogFilePaths" -> result.success(TicketManagerFactory.getLogFilePaths(context))
            "getExternalProducts" -> {
                // Answers at once with an empty string and does not wait for the saved products.
                flutterTicketManager?.getSavedExternalProducts()
                result.success("")
            }
            "tripResultsProducts" -> {
                (call.arguments as Map<String, Boolean>).let { arguments ->
                    val listAfterProduct = arguments["updateProductList"] as Boolean
                    // The boolean is passed through as is, and the reply does not wait for the
                    // products.
                    flutterTicketManager?.getTripResultsProducts(listAfterProduct)
                    result.success("")
                }

            }
            "directProducts" -> {
                (call.arguments as Map<String, Boolean>).let { arguments ->
                    val listAfterProduct = arguments["updateProductList"] as Boolean
                    // Mirrors tripResultsProducts but asks for direct products.
                    flutterTicketManager?.getDirectProducts(listAfterProduct)
                    result.success("")
                }
            }
            "getFavouriteProducts" -> {
                // The favourites list is returned through the Result that the manager answers.
                flutterTicketManager?.getFavouriteProducts(result)
            }
            "addFavouriteProduct" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val product = arguments["product"] as String
                        // userId is optional and falls back to -1; for example, "42" becomes 42L,
                        // while a non-numeric string throws.
                        val userId = arguments["userId"]?.toLong() ?: -1L
                        // The manager answers the Result for this call.
                        manager.addFavouriteProduct(product, userId, result)
                    }
                }
            }
            "deleteFavouriteProduct" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val product = arguments["product"] as String
                        // As with adding, the reply comes from the manager.
                        manager.deleteFavouriteProduct(product, result)
                    }
                }
            }
            "validateProduct" -> {
                (call.arguments as Map<String, Any>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val product = arguments["product"] as String
                        // A missing flag throws here, before validation is attempted.
                        val isDirectPurchase = arguments["isDirectPurchase"] as Boolean
                        manager.validateProduct(product, isDirectPurchase)
                    }
                    result.success("")
                }
            }
            "validateProductDataForm" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val productDataForm = arguments["productDataForm"] as String
                        // The validation result is not part of the reply.
                        manager.validateProductDataForm(productDataForm)
                    }
                    result.success("")
                }
            }
            "isFromTripResultPurchasable" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    result.success(flutterTicketManager?.let { manager ->
                        val productDataForm = arguments["productDataForm"] as String
                        // Dart receives the manager's return value, or null when no manager
                        // exists.
                        manager.isFromTripResultPurchasable(productDataForm)
                    })
                }
            }
            "saveExternalProduct" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val product = arguments["product"] as String
                        // Uses the same -1 fallback as addFavouriteProduct when no userId is
                        // given.
                        val userId = arguments["userId"]?.toLong() ?: -1L
                        manager.saveExternalProduct(product, userId)
                    }
                    result.success("")
                }
            }
            "addToShoppingCart" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val product = arguments["product"] as String
                        // The cart operations from here on pass the Result to the manager, which
                        // sends the reply.
                        manager.addToShoppingCart(product, result)
                    }
                }
            }
            "removeItemFromShoppingCart" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val item = arguments["shoppingCartItem"] as String
                        // The single item arrives as a string under "shoppingCartItem".
                        manager.removeItemFromShoppingCart(item, result)
                    }
                }
            }
            "removeItemsFromShoppingCart" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val items = arguments["shoppingCartItems"] as String
                        // Several items arrive together as one string under "shoppingCartItems".
                        manager.removeItemsFromShoppingCart(items, result)
                    }
                }
            }
            "clearShoppingCart" -> {
                // The reply does not wait for the cart to be cleared.
                flutterTicketManager?.clearShoppingCart()
                result.success("")
            }
            "getShoppingCart" -> {
                // Returns the manager's cart directly, which is null before "init".
                result.success(flutterTicketManager?.getShoppingCart())
            }
            "isDirectlyPurchasable" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    result.success(flutterTicketManager?.let { manager ->
                        val product = arguments["productDataForm"] as String
                        // The key is "productDataForm" even though the local name is product.
                        manager.isDirectlyPurchasable(product)
                    })
                }
            }
            "logout" -> {
                // Only the manager is told; the plugin's own fields keep their values.
                flutterTicketManager?.logout()
                result.success("")
            }
            "getCiBoTicketDetails" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val id = arguments["id"] as String
                        // The id stays a string here, unlike downloadPdfInvoice, which converts
                        // its id to Long.
                        manager.getCiBoTicketDetails(id)
                    }
                    result.success("")
                }
            }
            "purchaseShoppingCart" -> {
                // Starts the purchase and replies at once with an empty string.
                flutterTicketManager?.purchaseShoppingCart()
                result.success("")
            }
            "setLanguage" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val languageCode = arguments["languageCode"] as String
                        // The language code is forwarded unchanged.
                        manager.setLanguage(languageCode)
                    }
                    result.success("")
                }
            }
            "sendCancelSubscriptionRequest" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val ticketId = arguments["ticketId"] as String
                        // The ticket id is passed as a string, and the reply does not wait for the
                        // request to complete.
                        manager.sendCancelSubscriptionRequest(ticketId)
                    }
                    result.success("")
                }
            }
            "downloadPdfInvoice" -> {
                (call.arguments as Map<String, String>).let { arguments ->
                    flutterTicketManager?.let { manager ->
                        val ticketId = (arguments["id"] as String).toLong()
                        // The id arrives as a string and is parsed to Long, so a non-numeric value
                        // throws. The manager answers the Result.
                        manager.downloadPdfInvoice(ticketId, result)
                    }
                }
            }
        }
    }

    /**
     * Only the method handler is cleared; the stream handler, manager and stored fields stay as
     * they are.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Only stores the activity; a manager built earlier receives it only through
     * onReattachedToActivityForConfigChanges or a new "init".
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * Nothing is cleared, so the field keeps the old activity until a reattach replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * After a configuration change, both the field and an existing manager get the new activity.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        flutterTicketManager?.setActivity(activity)
    }

    /**
     * The stored activity and the manager's copy are left unchanged.
     */
    override fun onDetachedFromActivity() {
    }
}
