/*
 * Bridges a Flutter app to a navigation connector. Calls arriving on the method channel are
 * dispatched by name to a NavigationLibConnector. An event channel hands Dart's event sink to that
 * connector so it can push events back. The connector only exists after "init", and every other
 * call reaches it through a safe call, so before "init" those calls do nothing but still reply
 * success. The plugin keeps the current activity and event sink and copies them into the connector
 * whenever either changes or a new connector is created.
 */
package net.belteria.navigation_plugin

import android.app.Activity
import android.content.Intent
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import net.belteria.navigation.data.NavigationAssistant

class NavigationPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {
  private lateinit var methodChannel : MethodChannel
  private val methodChannelKey = "belteria.navigation/methodChannel"
  private val eventChannelKey = "belteria.navigation/eventChannel"
  /**
   * lateinit, and "init" reads it, so "init" must arrive after onAttachedToActivity or the read
   * throws.
   */
  private lateinit var activity: Activity

  // Connector
  var navigationLibConnector:NavigationLibConnector? = null
  // EventStream
  private var eventSink: EventChannel.EventSink? = null

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelKey)
    methodChannel.setMethodCallHandler(this)

    //Eventlistener
    EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelKey).setStreamHandler(object :
      EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
          // Stored on the plugin as well, because the connector may not exist yet; "init" copies
          // this sink into it later.
          this@NavigationPlugin.eventSink = events
          navigationLibConnector?.eventSink = eventSink
        }

        override fun onCancel(arguments: Any?) {
          // Cleared on both sides so the connector stops emitting into a stream Dart has
          // cancelled.
          eventSink = null
          navigationLibConnector?.eventSink = null
        }
      })
  }

  /**
   * Most branches reply with an empty string once the connector call returns; the two getters
   * reply with the connector's value, or null before "init".
   */
  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    when (call.method) {
      "init" -> {
        // Unchecked casts: a missing key or a value of another type makes the cast throw before
        // any connector work happens.
        val arguments = call.arguments as Map<String, Any>
        val efa:String = arguments["efa"] as String
        val isDebugMode:Boolean = arguments["isDebugMode"] as Boolean

        // A repeated "init" builds a fresh connector and drops the reference to the previous one.
        navigationLibConnector = NavigationLibConnector()
        navigationLibConnector?.setConsoleLoggingEnabled(isDebugMode)
        navigationLibConnector?.mainActivity = activity
        navigationLibConnector?.eventSink = eventSink
        navigationLibConnector?.setEfa(efa)
        result.success("")
      }
      "startNavigation" -> {
        val arguments = call.arguments as Map<String, Any>
        val jsonRoute = arguments["parameters"] as String
        val efa = arguments["efa"] as String
        val isDebugMode = arguments["isDebugMode"] as Boolean

        // The efa value is applied before starting, so this navigation run uses the value from
        // this call.
        navigationLibConnector?.setEfa(efa)
        navigationLibConnector?.startNavigation(jsonRoute, isDebugMode)
        result.success("")
      }
      "resumeTracking" -> { // resumetracking
        val arguments = call.arguments as Map<String, Any>
        val jsonTrip = arguments["jsonTrip"] as String
        val efa = arguments["efa"] as String
        val isDebugMode = arguments["isDebugMode"] as Boolean
        navigationLibConnector?.setEfa(efa)
        navigationLibConnector?.resumeTracking(jsonTrip, isDebugMode)
        result.success("")
      }
      "stopNavigation" -> {
        navigationLibConnector?.stopNavigation()
        result.success("")
      }
      "navigationActionCallback" -> {
        // valueOf throws if the string is not exactly the name of a NavigationAssistant constant.
        navigationLibConnector?.navigationActionCallback(NavigationAssistant.valueOf(call.arguments as String))
        result.success("")
      }
      "getNavigationActions" -> {
        result.success(navigationLibConnector?.getNavigationActions())
      }
      "getLogfilePaths" -> {
        result.success(navigationLibConnector?.getLogfilePath())
      }
      "setConsoleLoggingEnabled" -> {
        val arguments = call.arguments as Map<String, Boolean>
        val isDebugMode = arguments["isDebugMode"] as Boolean
        
        navigationLibConnector?.setConsoleLoggingEnabled(isDebugMode)
        result.success("")
      }
      "stopService" -> {
        navigationLibConnector?.stopService()
        result.success("")
      }

      // Recalculate a route
      "recalculateFromCoordinate" -> {
        val arguments = call.arguments as Map<String, Double>
        // Both coordinates are required; a missing key makes !! throw.
        val lat = arguments["lat"]!!
        val lon = arguments["lon"]!!
        navigationLibConnector?.recalculateFromCoordinate(lat, lon)

        result.success("")
      }

      // radar functions
      "triggerStopRadar" -> {
        val arg = call.arguments as Int
        navigationLibConnector?.triggerStopRadar(arg)
        result.success("")
      }
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // After a configuration change the activity is a new instance, so both the plugin and the
    // connector are pointed at it.
    this.activity = binding.activity
    navigationLibConnector?.activity = binding.activity
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.activity = binding.activity
    navigationLibConnector?.activity = binding.activity
  }

  override fun onDetachedFromActivity() {
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onNewIntent(intent: Intent): Boolean {
    // Reports every new intent as handled without acting on it.
    return true
  }
}
