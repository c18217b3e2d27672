/*
 * Connects a Flutter app to a FlutterCiboManager through two channels: a method channel whose
 * calls are dispatched in onMethodCall, and an event channel whose sink is kept here and passed to
 * the manager. The manager exists only after an "init" call, which also needs the activity
 * captured by onAttachedToActivity. Until then, calls that depend on it do nothing and still
 * reply. Most calls reply "" at once and only start the manager's work. Activity lifecycle
 * callbacks keep the manager's activity current, and new intents are routed to it as notification
 * events.
 */
package net.belteria.cibo_plugin

import android.app.Activity
import android.content.Intent
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.Notification
import net.belteria.cibo.extensions.fromIntent

class CiboPlugin : FlutterPlugin, MethodCallHandler, PluginRegistry.NewIntentListener, ActivityAware {
    /**
     * Created in onAttachedToEngine and detached from its handler in onDetachedFromEngine.
     */
    private lateinit var methodChannel : MethodChannel

    /**
     * Flutter channels are matched by name, so these strings must equal the ones used on the Dart
     * side.
     */
    private val methodChannelKey = "belteria.cibo/ciboMethods";
    private val eventChannelKey = "belteria.cibo/ciboStatusStream";

    /**
     * Kept here so that a manager created by a later "init" can still receive a sink that Dart
     * opened earlier. It is null while nothing listens.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Null until the first "init". Each later "init" replaces it with a fresh manager.
     */
    var flutterCiBoManager: FlutterCiboManager? = null

    /**
     * Set by onAttachedToActivity. "init" reads it, so an "init" that arrives before any activity
     * attach throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelKey)
        methodChannel.setMethodCallHandler(this);

        val ciboStatusStream = EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelKey)
        ciboStatusStream.setStreamHandler(object : EventChannel.StreamHandler {
            // A manager made by an earlier "init" gets the new sink too; a later "init" hands the
            // field over.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
                flutterCiBoManager?.eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                flutterCiBoManager?.eventSink = null
            }
        })
    }

    /**
     * Arguments are cast without checks. A missing key cast with a non-null "as" type throws
     * instead of replying.
     */
    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "getLogFilePaths" -> {
                result.success(flutterCiBoManager?.getLogfilePath())
            }
            "setConsoleLoggingEnabled" -> {
                // Works without a manager, so logging can be switched before "init".
                val ciboConfig = call.arguments as Map<String, Boolean>
                ControllerFactory.setConsoleLoggingEnabled(ciboConfig["isDebugMode"] as Boolean)
                result.success("")
            }
            "init" -> {
                flutterCiBoManager = FlutterCiboManager()
                val ciboConfig = call.arguments as Map<String, Any>
                val organization = ciboConfig["organization"] as String
                val client = ciboConfig["client"] as String
                val url = ciboConfig["url"] as String
                flutterCiBoManager?.mainActivity = activity
                // May be null if Dart has not listened yet. onListen fills it in later.
                flutterCiBoManager?.eventSink = eventSink
                ControllerFactory.setConsoleLoggingEnabled(ciboConfig["isDebugMode"] as Boolean)
                flutterCiBoManager?.init(organization, client, url)
                result.success("")
            }
            "getAccessToken" -> {
                // The manager is given result and must complete it. With no manager, null is
                // replied.
                flutterCiBoManager?.getAccessToken(result) ?: result.success(null)
            }
            "getCurrentCheckInData" -> {
                result.success(flutterCiBoManager?.getCurrentCheckInData())
            }
            "login" -> {
                val callArguments = call.arguments as Map<String, String>
                val token = callArguments["token"] as String
                // The expiry arrives as a string, not a number, and is handed on unchanged.
                val validToInSecondsSinceNow = callArguments["validToInSecondsSinceNow"] as String
                // The token must be stored before login runs, so these two calls keep this order.
                flutterCiBoManager?.setTokenResultParameters(token, validToInSecondsSinceNow)
                flutterCiBoManager?.login();
                result.success("")
            }
            "logout" -> {
                flutterCiBoManager?.logout()
                result.success("")
            }
            "isCheckedIn" -> {
                // Handled the same way as getAccessToken.
                flutterCiBoManager?.isCheckedIn(result) ?: result.success(null)
            }
            "resumeCurrentTrip" -> {
                flutterCiBoManager?.resumeCurrentTrip()
                result.success("")
            }
            "checkIn" -> {
                val callArguments = call.arguments as Map<String, String>
                flutterCiBoManager?.checkIn(callArguments["checkInData"] as String);
                result.success("")
            }
            "checkOut" -> {
                val callArguments = call.arguments as Map<String, String>
                // A missing "ciboStop" skips the checkout but still replies "".
                val ciboStopId = callArguments["ciboStop"]
                if(ciboStopId != null){
                    flutterCiBoManager?.checkOut(ciboStopId);
                }
                result.success("")
            }
            "getNearbyStops" -> {
                flutterCiBoManager?.getNearbyStops()
                result.success("")
            }
            "getMyTicketsByOrderWindow" -> {
                // The standard codec sends a Dart int as Integer when it fits in 32 bits and as
                // Long otherwise. Typing the values as Number and calling toLong accepts both, so
                // 42 and 5000000000 both become Long.
                val callArguments = call.arguments as Map<String, Number>
                val orderWindowId = callArguments["orderWindowId"]?.toLong()
                if(orderWindowId != null){
                    flutterCiBoManager?.getMyTicketsByOrderWindow(orderWindowId)
                }
                result.success("")
            }
            "getCiBoTicketDetails" -> {
                val callArguments = call.arguments as Map<String, Number>
                val ticketOrderId = callArguments["ticketOrderId"]?.toLong()
                if(ticketOrderId != null){
                    flutterCiBoManager?.getCiBoTicketDetails(ticketOrderId)
                }
                result.success("")
            }
            "getOrderWindows" -> {
                flutterCiBoManager?.getOrderWindows()
                result.success("")
            }
            "getMyTicketsByTimespan" -> {
                val callArguments = call.arguments as Map<String, String>
                val from = callArguments["from"] as String
                val to = callArguments["to"] as String
                flutterCiBoManager?.getMyTicketsByTimespan(from, to)
                result.success("")
            }
            "getTicketDetails" -> {
                val callArguments = call.arguments as Map<String, Number>
                val ticketId = callArguments["ticketId"]?.toLong()
                if(ticketId != null) {
                    flutterCiBoManager?.getTicketDetails(ticketId)
                }
                result.success("")
            }
            "getCurrentTicket" -> {
                // The ticket is returned directly as the reply value.
                result.success(flutterCiBoManager?.getCurrentTicket());
            }
            "handleNotificationAction" -> {
                val callArguments = call.arguments as Map<String, Int>
                // Both codes must be present and fit in Int, otherwise the cast throws.
                val notificationCode = callArguments["notificationCode"] as Int
                val actionCode = callArguments["actionCode"] as Int
                flutterCiBoManager?.handleNotificationAction(notificationCode, actionCode)
                result.success("")
            }
            else -> {}
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Afterwards, calls on this channel no longer reach the plugin.
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Swaps in the recreated activity so the manager never keeps the one that was destroyed by the
     * configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        flutterCiBoManager?.mainActivity = activity
        // The new binding has none of the old one's listeners.
        binding.addOnNewIntentListener(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        flutterCiBoManager?.mainActivity = activity
        binding.addOnNewIntentListener(this)
    }

    /**
     * The activity and the manager's copy stay as they were until
     * onReattachedToActivityForConfigChanges replaces them.
     */
    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onDetachedFromActivity() {
    }

    /**
     * Every intent is reported as handled by returning true.
     */
    override fun onNewIntent(intent: Intent?): Boolean {
        val notification = Notification.fromIntent(intent)
        if (notification != null){
            flutterCiBoManager?.onDisplayNotification(notification)
        }

        // Runs independently of the notification check, so one intent can trigger both handlers.
        if (intent!!.hasExtra("ACTIVE_CHECK_IN_CLICKED")){
            flutterCiBoManager?.handleActiveCheckinNotificationClicked()
        }

        return true
    }
}
