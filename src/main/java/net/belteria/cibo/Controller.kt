package net.belteria.cibo

/**
 * checkIn and checkOut return nothing; their outcomes arrive through the registered Delegate set,
 * while queries answer through callbacks.
 */
public interface Controller {

    /**
     * Every registered delegate receives these events, so one controller can notify several
     * listeners at once.
     */
    public interface Delegate {

        /**
         * Notify the delegate when a check-in request failed.
         */
        public fun onCheckInFailed(error: Error)

        /**
         * Notify the delegate when a check-out request failed.
         */
        public fun onCheckOutFailed(error: Error)

        /**
         * Notify the delegate when the user did check-out.
         */
        public fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData)

        /**
         * Notify the delegate when the user did check-in.
         */
        public fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket)

        /**
         * Notify the delegate when the user did logout.
         */
        public fun onDidLogout()

        /**
         * Notify the delegate when the user did login.
         */
        public fun onDidLogin()

        /**
         * Notify the delegate when the login failed.
         */
        public fun onLoginFailed(error: Error)

        /**
         * Notify the delegate when a notification should be displayed.
         *
         * The client is responsible to show the notification.
         */
        public fun onDisplayNotification(notification: Notification)

    }

    /**
     * The check-in state.
     */
    public fun isCheckedIn(): Boolean

    /**
     * The parameter of the current or last successful check-in request.
     *
     * Returns null if no check-in data is available.
     */
    public val currentCheckInData: CheckInData?

    /**
     * The current Ticket for the current or last successful check-in request.
     *
     * Returns null if the user is currently not checked-in or no check-in data is available.
     */
    public val currentTicket: Ticket?

    /**
     * Get current access token
     */
    val accessToken: String

    /**
     * The full logfile path.
     */
    @Deprecated(
        "This information has been deprecated in favor of `ControllerFactory.getLogFilePaths()` which provides all available logfiles.",
        ReplaceWith("ControllerFactory.getLogFilePaths")
    )
    /**
     * Deprecated in favour of ControllerFactory.getLogFilePaths, which lists every available
     * logfile rather than a single path.
     */
    public val logFilePath: String

    /**
     * Register a delegate to be notified of application events.
     */
    public fun addDelegate(delegate: Delegate)

    /**
     * Unregister a delegate.
     */
    public fun removeDelegate(delegate: Delegate)

    /**
     * Get current time difference from local to server.
     */
    fun getServerTimeDifference(callback: (Int) -> Unit)

    /**
     * Returns the registered delegates.
     */
    public fun delegates(): Set<Delegate>

    /**
     * Get the nearby stops around the user's current location.
     */
    public fun getNearbyStops(callback: (List<Stop>, Error?) -> Unit)

    /**
     * Fetch my prebooked tickets.
     */
    fun getMyTickets(from: String, to: String, index: Int, maxNumber: Int, callback: (List<MyTicket>, Error?) -> Unit)

    /**
     * Variant keyed by order window; its callback also passes a Long next to the tickets.
     */
    fun getMyTickets(orderWindowId: Long, callback: (List<MyTicket>, Long, Error?) -> Unit)

    /**
     * The details argument is non-null even when an Error is passed, so check the error before
     * using it.
     */
    fun getCiBoTicketDetails(ticketOrderID: Long, callback: (CiBoTicketDetails, Error?) -> Unit)

    fun getBestPrice(from: String, to: String, callback: (List<BestPriceResult>, Error?) -> Unit)

    fun getOrderWindows(callback: (List<OrderWindow>, Error?) -> Unit)

    /**
     * Unlike the query methods, this reports failure synchronously as a nullable Error.
     */
    public fun setAccessToken(accessToken: String, expiresIn: Long): Error?

    /**
     * Deletes the stored token.
     */
    fun deleteAccessToken()

    /**
     * Get details for a pre-booked ticket.
     */
    public fun getTicketDetails(ticketId: Long, callback: (MyTicket?, Error?) -> Unit)

    /**
     * Resumes the current trip.
     */
    public fun resumeCurrentTrip(callback: ((Boolean) -> Unit)? = null)

    /**
     * Check in with the given data.
     *
     * @param withData data to check in.
     */
    public fun checkIn(withData: CheckInData)

    /**
     * Cancel the on going check-in request.
     */
    public fun cancelCheckIn(callback: (Error?) -> Unit)

    /**
     * Check out at the given stop.
     */
    public fun checkOut(stop: Stop)

    /**
     * Check out from the current trip.
     */
    public fun checkOut()

    /**
     * Handle notification action.
     */
    public fun handleNotificationAction(notificationCode: Int, actionCode: Int)
}
