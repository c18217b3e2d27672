/*
 * Connects a Flutter plugin to the SDK's Controller, which is built in init with a delegate that
 * turns every SDK callback into a JSON string. Calls from Flutter are forwarded to the controller.
 * The few synchronous queries answer through a MethodChannel.Result or a return value.
 * Asynchronous results and errors come back later through onHandleData and onHandleError, which
 * post to eventSink on the activity's UI thread. mainActivity must be set before init, init must
 * run before any method that uses ciboController with !!, and setTokenResultParameters must run
 * before login or checkIn have any effect.
 */
package net.belteria.cibo_plugin

import android.app.Activity
import android.util.Log

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.CiBoTicketDetails
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.Error
import net.belteria.cibo.MyTicket
import net.belteria.cibo.Notification
import net.belteria.cibo.OrderWindow
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket

/**
 * Implements the SDK actions used by the Flutter plugin.
 */
class FlutterCiboManager {
  /**
   * Set only by init; until then, methods using ?. silently do nothing and methods using !! throw
   * a NullPointerException.
   */
  private var ciboController: Controller? = null
  private var organization: String? = null
  private var client: String? = null
  private var url: String? = null
  /**
   * Stored by setTokenResultParameters and read by login and checkIn; both do nothing while either
   * token field is null.
   */
  private var accessToken: String? = null
  /**
   * Kept as text and converted with toLong in login, so a non-numeric value throws
   * NumberFormatException there.
   */
  private var accessTokenExpiresIn: String? = null
  /**
   * Assigned in init, so calling onDisplayNotification before init throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var controllerDelegate: Controller.Delegate


  /**
   * Used as the code in every eventSink.error call; the JSON string carries the specific failure
   * type.
   */
  private val errorCode = "ErrorCode"

  /**
   * Target of every event; while null, results and errors are dropped without notice.
   */
  var eventSink: EventChannel.EventSink? = null
  var mainActivity: Activity? = null

  /**
   * Init the SDK with the client id and organisation.
   */
  fun init(
      organization: String,
      client: String,
      url: String) {
    this.organization = organization
    this.client = client
    this.url = url
    // Each success callback sends JSON through onHandleData, and each failure sends a type-tagged
    // error through onHandleError; onDidLogout sends nothing to Flutter.
    controllerDelegate = object : Controller.Delegate {
      override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        onHandleData(JsonConverterHelper.convertDidCheckInParametersToJson(forRequest, ticket))
      }

      override fun onCheckInFailed(error: Error) {
        onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_CHECK_IN_FAILED", error))
      }

      override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
        onHandleData(JsonConverterHelper.convertDidCheckOutParametersToJson(checkInData, data))
      }

      override fun onCheckOutFailed(error: Error) {
        onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_CHECK_OUT_FAILED", error))
      }

      override fun onDidLogin() {
        onHandleData(JsonConverterHelper.addTypeToJson("LOGIN_SUCCEEDED", ""))
      }

      override fun onLoginFailed(error: Error) {
        onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_LOG_IN_FAILED", error))
      }

      override fun onDidLogout() {}

      override fun onDisplayNotification(notification: Notification) {
        onHandleData(JsonConverterHelper.convertDisplayNotificationToJson(notification))
      }
    }

    // Throws if mainActivity is still null; a second init replaces the controller and the
    // delegate.
    ciboController = ControllerFactory.create(organization, client, url, mainActivity!!, controllerDelegate)
  }

  fun getAccessToken(result: MethodChannel.Result) {
    result.success(ciboController!!.accessToken)
  }

  fun isCheckedIn(result: MethodChannel.Result) {
    result.success(ciboController!!.isCheckedIn())
  }

  /**
   * Gets all stops nearby.
   */
  fun getNearbyStops() {
    // Error and result are checked separately, so if both are non-null, Flutter receives an error
    // event and a data event.
    ciboController?.getNearbyStops { result: List<Stop>?, error: Error? ->
      if (error != null) {
        onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_NEARBY_STOPS_FAILED", error))
      }
      if (result != null) {
        onHandleData(JsonConverterHelper.stopListToJson(result))
      }
    }
  }
  /**
   * Checks out at the [Stop] parsed from [ciboStopJsonString].
   */
  fun checkOut(ciboStopJsonString: String) {
    var ciboStop: Stop
    // A parse failure is only logged, and Flutter gets no event for this call.
    try {
      ciboStop = JsonConverterHelper.convertJsonToStop(ciboStopJsonString)
    } catch (ex: Throwable) {
      Log.e("CiBo", "Could not parse cibo stop from json. $ex")
      return
    }
    ciboController?.checkOut(ciboStop)
  }
  /**
   * Sets the AccessToken with the already saved ones.
   * Does nothing until [setTokenResultParameters] has been called.
   */
  fun login() {
    val tmpAccessToken = accessToken
    val tmpAccessTokenExpiresIn = accessTokenExpiresIn
    if (tmpAccessToken != null && tmpAccessTokenExpiresIn != null) {
      // For example, an expiry string of "3600" is passed as 3600L.
      ciboController?.setAccessToken(tmpAccessToken, tmpAccessTokenExpiresIn.toLong())
    }
  }
  /**
   * Logs out by deleting the access token.
   */
  fun logout() {
    ciboController?.deleteAccessToken()
  }
  /**
   * Forwards the request to the controller to resume the current trip
   * and reports the result.
   */
  fun resumeCurrentTrip() {
    ciboController?.resumeCurrentTrip { param: Boolean ->
      onHandleData(JsonConverterHelper.addTypeToJson("RESUME_TRIP_RESULT", param.toString()))
    }
  }
  /**
   * Checks if the access token exists and parses the checkInData string to an object.
   * If everything worked, the controller will be called to check in.
   */
  fun checkIn(checkInDataJsonString: String?) {
    val tmpAccessToken = accessToken
    val tmpAccessTokenExpiresIn = accessTokenExpiresIn
    // Without a saved token, the check-in is skipped silently and no event is sent.
    if (tmpAccessToken != null && tmpAccessTokenExpiresIn != null) {
      var checkInData: CheckInData
      try {
        // A null argument makes !! throw, which the Throwable catch logs like a parse error.
        checkInData = JsonConverterHelper.convertJsonToCheckInData(checkInDataJsonString!!)
      } catch (ex: Throwable) {
        Log.e("CiBo", "Exception on converting json to CheckInData: $ex")
        return
      }
      ciboController?.checkIn(checkInData)
    }
  }
  /**
   * Gets the order windows.
   */
  fun getOrderWindows() {
    ciboController?.getOrderWindows { orderWindows: List<OrderWindow>?, error: Error? ->
      if (error != null) {
        onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_ORDER_WINDOWS_FAILED", error))
      }
      orderWindows?.let {
        onHandleData(JsonConverterHelper.convertOrderWindowListToJson(it))
      }
    }
  }

  fun onDisplayNotification(notification: Notification) {
    // Sends an externally supplied notification down the same path as one raised by the SDK, so
    // Flutter sees no difference.
    controllerDelegate.onDisplayNotification(notification)
  }

  fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
    ciboController?.handleNotificationAction(notificationCode, actionCode)

  }

  fun getMyTicketsByOrderWindow(orderWindowId: Long) {
    // The callback passes back the order window id, which goes into the JSON so Flutter can match
    // each response to its request.
    ciboController?.getMyTickets(orderWindowId) { validTickets: List<MyTicket>?, requestedOrderWindowId: Long, error: Error? ->
      if (error != null) {
        onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_MY_TICKETS_ORDER_WINDOW_FAILED", error))
      }
      validTickets?.let {
        onHandleData(JsonConverterHelper.convertMyTicketOrderWindowIdToJson(it, requestedOrderWindowId))
      }
    }
  }

  fun getMyTicketsByTimespan(from: String, to: String) {
    ciboController?.getMyTickets(from, to, 0, 0) { validTickets: List<MyTicket>?, error: Error? ->
      if (error != null) {
        onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_MY_TICKETS_TIMESPAN_FAILED", error))
      }
      validTickets?.let {
        onHandleData(JsonConverterHelper.convertMyTicketTimespanToJson(it))
      }
    }
  }

  fun getLogfilePath(): List<String> {
    // Returns an empty list when there is no activity or context.
    mainActivity?.applicationContext?.let { return ControllerFactory.getLogFilePaths(it) }
    return emptyList()
  }

  fun getTicketDetails(ticketId: Long) {
    ciboController?.getTicketDetails(ticketId) { result: MyTicket?, error: Error? ->
      if (error != null) {
        onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_TICKET_DETAILS_FAILED", error))
      }
      result?.let {
        onHandleData(JsonConverterHelper.convertMyTicketDetailsToJson(it))
      }
    }
  }

  fun getCiBoTicketDetails(ticketOrderId: Long) {
    ciboController?.getCiBoTicketDetails(ticketOrderId) { result: CiBoTicketDetails?, error: Error? ->
      if (error != null) {
        onHandleError(JsonConverterHelper.convertErrorToJson("ERROR_CIBO_TICKET_DETAILS_FAILED", error))
      }
      result?.let {
        onHandleData(JsonConverterHelper.convertMyCiBoTicketDetailsToJson(it))
      }
    }
  }

  fun getCurrentCheckInData(): String? {
    // Returns null when there is no current check-in, and throws if init has not run.
    return ciboController!!.currentCheckInData?.let { JsonConverterHelper.convertCurrentCheckInDataToJson(it) }
  }

  fun getCurrentTicket(): String? {
    return ciboController!!.currentTicket?.let { JsonConverterHelper.convertCurrentTicketToJson(it) }
  }

  fun handleActiveCheckinNotificationClicked() {
    // Sent straight to Flutter without involving the controller.
    onHandleData(JsonConverterHelper.getNotificationClickedJson())
  }

  /**
   * Only stores the values; they reach the controller through a later login call.
   */
  fun setTokenResultParameters(accessToken: String, accessTokenExpiresIn: String) {
    this.accessToken = accessToken
    this.accessTokenExpiresIn = accessTokenExpiresIn
  }

  fun onHandleError(error: String) {
    // Posting to the UI thread keeps EventSink calls on the main thread, which Flutter channels
    // require. Nothing is sent while mainActivity is null.
    mainActivity?.let { mainActivity ->
      mainActivity.runOnUiThread {
        eventSink?.error(errorCode, error, null)
      }
    }
  }

  fun onHandleData(data: String) {
    mainActivity?.let { mainActivity ->
      mainActivity.runOnUiThread {
        eventSink?.success(data)
      }
    }
  }
}
