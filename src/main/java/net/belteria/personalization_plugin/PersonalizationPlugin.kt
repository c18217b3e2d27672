/*
 * Bridges Dart calls from a Flutter app to a native personalization library. Calls arrive on a
 * method channel, their argument maps are unpacked, and each is forwarded to a
 * PersonalizationLibConnector that replies through the passed Result. A separate event channel
 * supplies a sink for pushed events, and the activity from the activity lifecycle callbacks is
 * handed to the connector as well. The connector exists only after an "init" call, so calls that
 * only forward to it get no reply before then. Init also passes over any activity and event sink
 * stored earlier.
 */
package net.belteria.personalization_plugin

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.serialization.InternalSerializationApi
import net.belteria.personalization.PersonalizationController
import net.belteria.personalization.data.MainRequestParameters

/**
 * Registered as a Flutter plugin. The engine attaches it first, which sets the channels and
 * context, and then the activity callbacks may supply an activity at any time before or after
 * init.
 */
@InternalSerializationApi
class PersonalizationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /**
   * Assigned in onAttachedToEngine and cleared of its handler in onDetachedFromEngine.
   */
  private lateinit var methodChannel: MethodChannel
  private val methodChannelKey: String = "belteria.personalization/methodChannel"
  private val eventChannelKey: String = "belteria.personalization/eventChannel"
  private lateinit var context: Context

  private lateinit var activity: Activity

  /**
   * Kept here because onListen may run before init creates a connector. Init then forwards this
   * stored sink.
   */
  private var eventSink: EventChannel.EventSink? = null

  /**
   * Null until init, and replaced with a fresh instance on every init. Each call uses whichever
   * instance is current at that moment.
   */
  var personalizationLibConnector: PersonalizationLibConnector? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Both channel names must match the names the Dart side uses, or calls and events never
    // arrive.
    methodChannel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelKey)
    methodChannel.setMethodCallHandler(this)
    // The event channel is a local variable. Only its stream handler keeps a reference to the
    // sink.
    val eventChannel = EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelKey)
    eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // Stored so a connector created later can receive it, and forwarded now in case a
        // connector already exists.
        eventSink = events
        personalizationLibConnector?.setEventSink(events)
      }

      override fun onCancel(arguments: Any?) {
        // Clearing the sink in both places stops events from being sent to a cancelled listener.
        eventSink = null
        personalizationLibConnector?.setEventSink(null)
      }
    })
    // The application context, not the activity, is kept. Both init and getLogsFile use it, so
    // they depend on engine attachment having happened.
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Dispatch is by exact method name. Unknown names fall to the empty else branch and receive no
    // reply.
    when(call.method) {
      "getLoginStatus" -> personalizationLibConnector?.getLoginStatus(result)
      "login" -> {
        // Without a code the connector is never called and an error is replied. A missing
        // codeVerifier is passed as an empty string.
        val argumentsMap = call.arguments as Map<String, String>
        val code = argumentsMap["code"]
        val codeVerifier = argumentsMap["codeVerifier"] ?: ""
        code?.let {
          personalizationLibConnector?.login(it, codeVerifier, result)
        }
        // The two branches exclude each other, so login triggers at most one reply path from here.
        // If a code is present but no connector exists yet, nothing replies.
        if (code == null) result.error("MISSING_ARGUMENT", "code", null)
      }
      "logout" -> {
        personalizationLibConnector?.logout()
        // Replies success at once, even when no connector exists to log out.
        result.success("")
      }
      "refreshToken" -> personalizationLibConnector?.refreshToken(result)
      "init" -> {
        val argumentsMap = call.arguments as Map<String, Boolean>
        // Requires isDebugMode to be present as a non-null Boolean; otherwise the cast throws.
        // Console logging is set globally on the controller before the new connector is built.
        val isDebugMode = argumentsMap["isDebugMode"] as Boolean
        PersonalizationController.setConsoleLoggingEnabled(isDebugMode)
        val newPersonalizationLibConnector = PersonalizationLibConnector()
        // The controller is created from the application context captured at engine attachment.
        newPersonalizationLibConnector.setPersonalizationController(PersonalizationController.create(context))
        personalizationLibConnector = newPersonalizationLibConnector
        // Before an activity attaches, onAttachedToActivity hands it over later.
        if (::activity.isInitialized) personalizationLibConnector?.setActivity(activity)
        // Hands over a sink stored before init, so a listener that subscribed first still gets
        // events. A later onListen hands its sink over too.
        personalizationLibConnector?.setEventSink(eventSink)
        // Init replies only after the activity and sink have been handed over.
        result.success("")
      }
      "getLogsFile" -> result.success(PersonalizationController.getLogFilePaths(context))
      "getUserStatus" -> personalizationLibConnector?.requestUserStatus(result)
      "getMainRequestParameters" -> result.success(personalizationLibConnector?.getMainRequestParameters(result))
      "setMainRequestParameters" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val customerPropertiesString = argumentsMap["parameters"]
        personalizationLibConnector?.let {
          // When a connector exists, this requires the "parameters" key to be present and to
          // parse. Either failure throws before any reply. Without a connector nothing is parsed
          // and success is still replied.
          val customerProperties = MainRequestParameters.fromJson(customerPropertiesString!!)!!
          it.setMainRequestParameters(customerProperties)
        }
        result.success("")
      }
      "deactivateUserProfile" -> {
        val argumentsMap = call.arguments as Map<String, String>
        // Key names are case-sensitive and are not uniform across calls. For example,
        // "DeactivationDataAsJson" here differs from "profileAsJson" below. A missing key is
        // forwarded as an empty string.
        val deactivationDataAsJson = argumentsMap["DeactivationDataAsJson"] ?: ""
        personalizationLibConnector?.postCustomerDeactivate(deactivationDataAsJson, result)
      }
      "confirmMarketing" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val marketingDataAsJson = argumentsMap["MarketingDataAsJson"] ?: ""
        personalizationLibConnector?.postConfirmMarketing(marketingDataAsJson, result)
      }
      "updateUserProfile" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val userString = argumentsMap["profileAsJson"] ?: ""
        val userId = argumentsMap["userId"] ?: ""
        personalizationLibConnector?.updateUserProfile(userString, userId, result)
      }
      "createProfile" -> {
        val argumentsMap = call.arguments as Map<*, *>
        // Provider must be a non-null String. The "idToken" entry may be absent and is forwarded
        // as a null loginHint.
        val provider = argumentsMap["provider"] as String
        val loginHint = argumentsMap["idToken"] as String?
        personalizationLibConnector?.postCreateProfile(provider, loginHint, result)
      }
      "changePassword" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val changePasswordDataAsJson = argumentsMap["changePasswordDataAsJson"] ?: ""
        personalizationLibConnector?.changePassword(changePasswordDataAsJson, result)
      }
      "changeUserName" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val changeUserNameData = argumentsMap["changeUserNameDataAsJson"] ?: ""
        personalizationLibConnector?.changeUserName(changeUserNameData, result)
      }
      "postCustomerFavourPaymethod" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val favourPaymethodData = argumentsMap["FavourPaymethodDataAsJson"] ?: ""
        personalizationLibConnector?.postCustomerFavourPaymethod(favourPaymethodData, result)
      }
      "deleteUserProfile" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val password = argumentsMap["password"] ?: ""
        // The user id comes from the "name" key. The connector takes the id first and the password
        // second, the reverse of the reading order here.
        val userId = argumentsMap["name"] ?: ""
        personalizationLibConnector?.deleteUserProfile(userId, password, result)
      }
      "changeSecurityQuestion" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val changeSecurityQuestionParameter = argumentsMap["changeSecurityQuestionParameterAsJson"]
          ?: ""
        val userPropertyId = argumentsMap["userPropertyId"] ?: ""
        personalizationLibConnector?.changeSecurityQuestion(changeSecurityQuestionParameter, userPropertyId, result)
      }
      "requestPairingKeys" -> personalizationLibConnector?.requestPairingKeys(result)
      "requestPaymentAgreement" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val pairingId = argumentsMap["pairingId"]
        // Without a pairingId the connector is not called and an error is replied.
        pairingId?.let {
          personalizationLibConnector?.requestPaymentAgreement(it, result)
        }
        if (pairingId == null) result.error("MISSING_ARGUMENT", "pairingId", null)
      }
      "getUserPaymentProvider" -> personalizationLibConnector?.requestUserPaymentProvider(result)
      "requestUserPaymentConfirmUpdate" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val providerName = argumentsMap["providerName"] ?: ""
        // The provider id is read from the "userId" key.
        val providerId = argumentsMap["userId"] ?: ""
        personalizationLibConnector?.requestPaymentConfirmUpdate(providerName, providerId, result)
      }
      "getBookingOnDemandTrips" -> {
        val argumentsMap = call.arguments as Map<String, String>
        // The date is forwarded as the raw string, or as empty when absent. No parsing happens
        // here.
        val minDateTime = argumentsMap["minDateTime"] ?: ""
        personalizationLibConnector?.requestBookingOnDemandTrips(minDateTime, result)
      }
      "addBookingOnDemandTrip" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val tripAsJson = argumentsMap["tripAsJson"] ?: ""
        personalizationLibConnector?.addBookingOnDemandTrip(tripAsJson, result)
      }
      "deleteBookingOnDemandTrip" -> {
        val argumentsMap = call.arguments as Map<String, String>
        val tripId = argumentsMap["tripId"] ?: ""
        personalizationLibConnector?.deleteBookingOnDemandTrip(tripId, result)
      }
        "requestUserPaymentUpdate" -> {
        // Only providerName is read. Any other entries in the map are ignored.
        val argumentsMap = call.arguments as Map<String, String>
        val providerName = argumentsMap["providerName"] ?: ""
        personalizationLibConnector?.requestPaymentUpdate(providerName, result)
      }

      "setConsoleLoggingEnabled" -> {
        val argumentsMap = call.arguments as Map<String, Boolean>
        val isDebugMode = argumentsMap["isDebugMode"] as Boolean
        // Static and independent of init, so logging can be toggled before or after a connector
        // exists.
        PersonalizationController.setConsoleLoggingEnabled(isDebugMode)
        result.success("")
      }

      "requestTicketEntitlements" -> {
        // The map is typed Any? because its values mix strings, integers and booleans.
        val argumentsMap = call.arguments as Map<String, Any?>
        val id = argumentsMap["id"] as String?
        val usage = argumentsMap["usage"] as Int?
        val enableDocument = argumentsMap["enableDocument"] as Boolean? ?: false
        // id and usage pass through as null when absent. enableDocument falls back to false when
        // it is missing or null, so a map of {"enableDocument": null} forwards false.
        personalizationLibConnector?.requestTicketEntitlements(
          enableDocument,
          usage,
          id,
          result
        )
      }

      "getUserProfile" -> personalizationLibConnector?.requestUserProfile(result)

      "getCustomerPaymentInfos" -> personalizationLibConnector?.getCustomerPaymentInfos(result)

      "getPaymentData" -> personalizationLibConnector?.requestPaymentData(result)

      else -> {
      }
    }
  }
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the method handler is removed here. The connector and stored context stay as they are.
    methodChannel.setMethodCallHandler(null)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Updates both the stored activity and the connector's, so a later init also sees the new
    // activity.
    activity = binding.activity
    personalizationLibConnector?.setActivity(activity)

  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Stored even before init, so that init can forward the activity once the connector exists.
    activity = binding.activity
    personalizationLibConnector?.setActivity(activity)
  }
  /**
   * Neither detach callback clears the stored activity or the connector's reference to it.
   */
  override fun onDetachedFromActivity() {
  }
  override fun onDetachedFromActivityForConfigChanges() {
  }
}
