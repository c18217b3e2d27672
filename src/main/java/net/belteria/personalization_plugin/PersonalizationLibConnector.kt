/*
 * Bridges Flutter method-channel calls to a PersonalizationController. Each method forwards its
 * arguments and wraps the MethodChannel.Result with answer(), which maps the controller's (result,
 * error) callback to success or error. The controller must be set first through
 * setPersonalizationController; until then, calls are skipped. Token refreshes that happen inside
 * other calls are pushed as events through handleData, which needs both setActivity and
 * setEventSink.
 */
package net.belteria.personalization_plugin

import android.app.Activity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import net.belteria.personalization.PersonalizationCallback
import net.belteria.personalization.PersonalizationController
import net.belteria.personalization.data.MainRequestParameters

/**
 * Implements the personalization SDK actions used by the Flutter plugin. Each call answers through
 * the result it is handed: the server's JSON as a string, or an error whose code is the HTTP status
 * (-1 when no answer came, e.g. not logged in).
 */
class PersonalizationLibConnector {
    /**
     * Null until setPersonalizationController runs; every forwarding call is skipped through ?.
     * while it is null.
     */
    private var personalizationController: PersonalizationController? = null
    /**
     * Used only to post events onto the UI thread.
     */
    private var activity: Activity? = null
    /**
     * Setting null stops events, which are dropped while it is null.
     */
    private var eventSink: EventChannel.EventSink? = null

    /** A token refreshed on the way of another call reaches Flutter as a TOKEN_REFRESHED event. */
    fun setPersonalizationController(controller: PersonalizationController) {
        // The token JSON is inlined unquoted, so Flutter receives e.g.
        // {"type":"TOKEN_REFRESHED","token":{"access_token":"...","refresh_token":"..."}}. The
        // hook is set before the controller is stored.
        controller.onTokenRefreshed = { handleData("""{"type":"TOKEN_REFRESHED","token":$it}""") }
        personalizationController = controller
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun setEventSink(eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
    }

    /**
     * Replies null rather than false while no controller is set.
     */
    fun getLoginStatus(result: MethodChannel.Result) {
        result.success(personalizationController?.isLoggedIn)
    }

    fun login(code: String, codeVerifier: String, result: MethodChannel.Result) {
        // On success the controller has already stored the tokens, and Flutter gets the token
        // JSON.
        personalizationController?.login(code, codeVerifier, answer(result))
    }

    fun logout() {
        // Takes no result: the controller clears the tokens at once and reports revocation
        // failures only to its log.
        personalizationController?.logout()
    }

    fun refreshToken(result: MethodChannel.Result) {
        // With no stored token, this answers an error with code "-1".
        personalizationController?.refreshToken(answer(result))
    }

    fun requestUserStatus(result: MethodChannel.Result) {
        personalizationController?.requestUserStatus(answer(result))
    }

    fun requestUserProfile(result: MethodChannel.Result) {
        personalizationController?.requestUserProfile(answer(result))
    }

    /** The plugin replies with the returned JSON, or null while none are set. */
    fun getMainRequestParameters(result: MethodChannel.Result): String? =
        personalizationController?.mainRequestParameters?.toJson()

    fun setMainRequestParameters(parameters: MainRequestParameters) {
        // The controller's setter saves the parameters, so they are kept across restarts.
        personalizationController?.mainRequestParameters = parameters
    }

    fun postCustomerDeactivate(deactivationDataAsJson: String, result: MethodChannel.Result) {
        personalizationController?.deactivateUserProfile(deactivationDataAsJson, answer(result))
    }

    fun postConfirmMarketing(marketingDataAsJson: String, result: MethodChannel.Result) {
        personalizationController?.confirmMarketing(marketingDataAsJson, answer(result))
    }

    fun updateUserProfile(profile: String, userId: String, result: MethodChannel.Result) {
        personalizationController?.updateUserProfile(profile, userId, answer(result))
    }

    fun postCreateProfile(provider: String, loginHint: String?, result: MethodChannel.Result) {
        // A null loginHint is passed through and sent as JSON null.
        personalizationController?.createProfile(provider, loginHint, answer(result))
    }

    fun changePassword(changePasswordDataAsJson: String, result: MethodChannel.Result) {
        personalizationController?.changePassword(changePasswordDataAsJson, answer(result))
    }

    fun changeUserName(changeUserNameDataAsJson: String, result: MethodChannel.Result) {
        personalizationController?.changeUserName(changeUserNameDataAsJson, answer(result))
    }

    fun postCustomerFavourPaymethod(favourPaymethodDataAsJson: String, result: MethodChannel.Result) {
        personalizationController?.postCustomerFavourPaymethod(favourPaymethodDataAsJson, answer(result))
    }

    fun deleteUserProfile(userId: String, password: String, result: MethodChannel.Result) {
        personalizationController?.deleteUserProfile(userId, password, answer(result))
    }

    fun changeSecurityQuestion(parameter: String, userPropertyId: String, result: MethodChannel.Result) {
        personalizationController?.changeSecurityQuestion(parameter, userPropertyId, answer(result))
    }

    fun requestPairingKeys(result: MethodChannel.Result) {
        personalizationController?.requestPairingKeys(answer(result))
    }

    fun requestPaymentAgreement(pairingId: String, result: MethodChannel.Result) {
        personalizationController?.requestPaymentAgreement(pairingId, answer(result))
    }

    fun requestUserPaymentProvider(result: MethodChannel.Result) {
        personalizationController?.requestUserPaymentProvider(answer(result))
    }

    fun requestPaymentConfirmUpdate(providerName: String, providerId: String, result: MethodChannel.Result) {
        personalizationController?.requestPaymentConfirmUpdate(providerName, providerId, answer(result))
    }

    fun requestPaymentUpdate(providerName: String, result: MethodChannel.Result) {
        personalizationController?.requestPaymentUpdate(providerName, answer(result))
    }

    fun requestBookingOnDemandTrips(minDateTime: String, result: MethodChannel.Result) {
        personalizationController?.requestBookingOnDemandTrips(minDateTime, answer(result))
    }

    fun addBookingOnDemandTrip(tripAsJson: String, result: MethodChannel.Result) {
        personalizationController?.addBookingOnDemandTrip(tripAsJson, answer(result))
    }

    fun deleteBookingOnDemandTrip(tripId: String, result: MethodChannel.Result) {
        personalizationController?.deleteBookingOnDemandTrip(tripId, answer(result))
    }

    fun requestTicketEntitlements(enableDocument: Boolean, usage: Int?, id: String?, result: MethodChannel.Result) {
        // usage and id are optional filters; a null one is left out of the query.
        personalizationController?.requestTicketEntitlements(enableDocument, usage, id, answer(result))
    }

    fun getCustomerPaymentInfos(result: MethodChannel.Result) {
        personalizationController?.getCustomerPaymentInfos(answer(result))
    }

    fun requestPaymentData(result: MethodChannel.Result) {
        personalizationController?.requestPaymentData(answer(result))
    }

    /**
     * The error code is the status as text, e.g. "401", or "-1" when no answer came. The message
     * is the server body or the exception message, and details are null.
     */
    private fun answer(result: MethodChannel.Result): PersonalizationCallback = { json, error ->
        if (error != null) result.error(error.code.toString(), error.message, null) else result.success(json)
    }

    /** Same threading rule as FlutterCiboManager: events go out on the UI thread, dropped without a sink. */
    private fun handleData(data: String) {
        // An event is dropped when either the activity or the sink is missing.
        activity?.runOnUiThread { eventSink?.success(data) }
    }
}
