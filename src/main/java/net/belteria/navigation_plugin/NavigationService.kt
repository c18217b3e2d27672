/*
 * Runs navigation in a foreground service and keeps its notification in step with the trip. Each
 * start command records the requested action and the activity to open, posts the foreground
 * notification, and creates one NavigationManager on the first start. Clients in the same process
 * get the instance through LocalBinder, drive the manager through the pass-through methods and
 * register one NavigationListener. Every manager callback is forwarded to that listener, and
 * onStateChange also rewrites the notification. The control methods use safe calls, so they do
 * nothing until onStartCommand has created the manager.
 */
package net.belteria.navigation_plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import net.belteria.common.util.DateTime
import net.belteria.navigation.NavigationFactory
import net.belteria.navigation.data.NavigationActionError
import net.belteria.navigation.data.NavigationAssistant
import net.belteria.navigation.data.NavigationNewRequestReason
import net.belteria.navigation.data.NavigationState
import net.belteria.navigation.interfaces.NavigationListener
import net.belteria.navigation.interfaces.NavigationManager

/**
 * The service is both the started and bound component and the NavigationListener that the manager
 * calls back once startNavigation or resumeTracking registers it.
 */
class NavigationService : Service(), NavigationListener {

    /**
     * startForeground and every notify in onStateChange use this id, so state updates replace the
     * foreground notification instead of stacking new ones.
     */
    private val NOTIFICATION_ID = 122
    private val binder = LocalBinder()
    /**
     * Holds START_NAVIGATION or RESUME_NAVIGATION from the last intent that carried either extra.
     * An intent without them leaves it unchanged, and nothing in this class reads it.
     */
    var latestAction: String? = null
    /**
     * Each createNotification call replaces this with a fresh builder, so it always holds the
     * builder of the last notification built.
     */
    var builder: Notification.Builder? = null
    private var navigationController: NavigationManager? = null
    /**
     * Holds at most one external listener. Callbacks that arrive while it is null are dropped, but
     * onStateChange still updates the notification.
     */
    private var serviceListener: NavigationListener? = null


    /**
     * This value persists across start commands until an intent supplies a new class name.
     */
    private var activityClassName: String? = null

    /**
     * Every bind returns the same LocalBinder, so all bound clients reach this one instance.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent skips this block, so latestAction and activityClassName keep the values
        // this instance already holds.
        intent?.let {
            if (intent.hasExtra(RESUME_NAVIGATION)) {
                latestAction = RESUME_NAVIGATION
            }
            // This check runs after the resume check, so an intent that carries both extras ends
            // with START_NAVIGATION.
            if (intent.hasExtra(START_NAVIGATION)) {
                latestAction = START_NAVIGATION
            }
            if (intent.hasExtra(ACTIVITY_CLASS_NAME)) {
                activityClassName = intent.getStringExtra(ACTIVITY_CLASS_NAME)
            }
        }

        // The channel must exist before a notification that names it is posted on API 26 and
        // later, so it is registered on every start command.
        createNotificationChannel()

        val notificationTitle = resources.getString(R.string.navigation_service_title)
        // The same title string is used for both the title and the text until onStateChange
        // replaces them.
        val notification = createNotification(notificationTitle, resources.getString(R.string.navigation_service_title))

        startForeground(NOTIFICATION_ID, notification)
        // Only the first start command creates the manager. Later commands reuse it and its
        // registered listeners.
        initController()
        // START_STICKY asks the system to recreate the service after it is killed, and the restart
        // delivers a null intent.
        return Service.START_STICKY
    }

    private fun initController() {
        if (navigationController == null) {
            // The factory receives the application context rather than the service itself.
            navigationController = NavigationFactory.create(this.applicationContext)
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O. Older versions build the notification
        // without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                    notificationChannelId,
                    resources.getString(R.string.navigation_service_title),
                    NotificationManager.IMPORTANCE_HIGH
            )

            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The service registers itself before starting, so events from the new trip are forwarded to
     * serviceListener. Called before onStartCommand, this does nothing because the manager is
     * still null.
     */
    fun startNavigation(journeyJson: String, sendBundle: Boolean) {
        navigationController?.addListener(this)
        navigationController?.startNavigation(journeyJson, sendBundle)
    }

    fun triggerStopRadar(value: Int) {
        navigationController?.triggerStopRadar(value)
    }

    fun getNavigationActions(): String? {
        return navigationController?.navigationActions
    }

    fun recalculateFromCoordinate(lat: Double, lon: Double) {
        navigationController?.recalculateFromCoordinate(lat, lon)
    }

    fun navigationActionCallback(value: NavigationAssistant) {
        navigationController?.navigationActionCallback(value)
    }

    fun setEfa(efa: String) {
        navigationController?.setEfa(efa)
    }

    /**
     * The listener is removed only after the stop call has been made.
     */
    fun stopNavigation() {
        navigationController?.stopNavigation()
        navigationController?.removeListener(this)
    }

    private fun createNotification(title: String, descriptionText: String? = null): Notification {
        // Without ACTIVITY_CLASS_NAME, as after a sticky restart with a null intent, the app's
        // launcher activity is opened. An unknown class name makes forName throw.
        val clazz = Class.forName(activityClassName
                ?: packageManager.getLaunchIntentForPackage(packageName)!!.component!!.className)
        // The MAIN action and LAUNCHER category match a launcher start. The
        // ACTIVE_CHECK_IN_CLICKED extra, whose value is its own name, lets the opened activity
        // tell that it came from this notification.
        val notificationIntent = Intent(this, clazz)
        notificationIntent.putExtra(ACTIVE_CHECK_IN_CLICKED, ACTIVE_CHECK_IN_CLICKED)
        notificationIntent.action = "android.intent.action.MAIN"
        notificationIntent.addCategory("android.intent.category.LAUNCHER")

        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(
                    this,
                    notificationChannelId
            )
        } else {
            Notification.Builder(this)
        }

        // The content text is set only when a description is given. Otherwise the notification
        // shows the title alone.
        descriptionText?.let {
            builder!!.setContentText(descriptionText)
        }

        return builder!!
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build()
    }

    /**
     * Like startNavigation, the service registers as listener before it hands the journey to the
     * manager.
     */
    fun resumeTracking(journeyJson: String, sendBundle: Boolean) {
        navigationController?.addListener(this)
        navigationController?.resumeTracking(journeyJson, sendBundle)
    }

    override fun onVehicleInfoUpdate(serviceList: List<String>) {
        serviceListener?.onVehicleInfoUpdate(serviceList)
    }

    override fun onVehicleInfoResponse(successful: Boolean, code: Int) {
        serviceListener?.onVehicleInfoResponse(successful, code)
    }

    override fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Double) {
        serviceListener?.onLocationUpdate(latitude, longitude, accuracy)
    }

    override fun onActionError(type: NavigationActionError) {
        serviceListener?.onActionError(type)
    }

    override fun onNewRequest(originalJson: String, newRequestReason: NavigationNewRequestReason) {
        serviceListener?.onNewRequest(originalJson, newRequestReason)
    }

    override fun onPositionUncleared(navigationActionString: String) {
        serviceListener?.onPositionUncleared(navigationActionString)
    }

    override fun onStateChange(
            legIndex: Int,
            index: Int,
            globalId: String,
            navigationState: NavigationState?,
            currentEntryName: String?,
            currentEntryTime: DateTime?,
            currentTransportationName: String?,
            nextEntryName: String?,
            nextEntryTime: DateTime?
    ) {
        val notificationTitle = resources.getString(R.string.navigation_service_title)

        val notificationManager=
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A null state falls to the else branch. Each branch posts a notification only when the
        // names it needs are present, and otherwise leaves the previous text in place.
        when (navigationState) {
            NavigationState.Walk -> {
                var walkTitle = ""
                nextEntryName?.let {
                    // Every "-place-" in the template is replaced. For example, nextEntryName
                    // "Central" turns a template containing -place- into the same sentence naming
                    // Central.
                    walkTitle = resources.getString(R.string.walk_to_place).replace(
                            "-place-",
                            nextEntryName,
                            false
                    )
                    notificationManager.notify(
                            NOTIFICATION_ID,
                            createNotification(notificationTitle, walkTitle)
                    )
                }
            }

            NavigationState.EnterVehicle -> {
                // These locals shadow the outer notificationTitle. A notification is posted only
                // when both the transportation name and the entry name are non-null.
                var notificationTitle = ""
                var notificationDescription = ""
                currentTransportationName?.let { transportationName ->
                    currentEntryName?.let { entryName ->
                        notificationTitle = resources.getString(R.string.enter_vehicle_title)
                                .replace("-transportation-", transportationName, false)
                                .replace("-place-", entryName, false)

                        // The departure time is shown as HH:mm. If the time is null or cannot be
                        // parsed, "n.a." is inserted.
                        notificationDescription =
                                resources.getString(R.string.enter_vehicle_description).replace(
                                        "-time-",
                                        getFormattedTime(currentEntryTime, "HH:mm"),
                                        false
                                )

                        notificationManager.notify(
                                NOTIFICATION_ID,
                                createNotification(notificationTitle, notificationDescription)
                        )
                    }
                }
            }
            else -> {
                var notificationTitle = ""
                var notificationDescription = ""
                // This next-stop text uses nextEntryName and nextEntryTime, whereas the
                // EnterVehicle branch uses the current entry.
                nextEntryName?.let {
                    notificationTitle = resources.getString(R.string.next_stop_title).replace(
                            "-place-",
                            it,
                            false
                    )
                    notificationDescription =
                            resources.getString(R.string.next_stop_description).replace(
                                    "-time-",
                                    getFormattedTime(nextEntryTime, "HH:mm"),
                                    false
                            )
                    notificationManager.notify(
                            NOTIFICATION_ID,
                            createNotification(notificationTitle, notificationDescription)
                    )
                }
            }
        }

        // The event is forwarded after the notification work, whichever branch ran and even if
        // nothing was posted.
        serviceListener?.onStateChange(
            legIndex,
            index,
            globalId,
            navigationState,
            currentEntryName,
            currentEntryTime,
            currentTransportationName,
            nextEntryName,
            nextEntryTime
        )
    }

    override fun onStopNavigation() {
        serviceListener?.onStopNavigation()
    }

    /**
     * The time's toString is parsed as a UTC timestamp without zone, and any text after the
     * seconds is ignored. The output formatter uses the device's default zone. For example,
     * 14:05:00 prints as 16:05 on a device at UTC+2. A null time becomes "null" and fails to
     * parse, and every failure returns "n.a.".
     */
    private fun getFormattedTime(time: DateTime?, format: String): String {
        return try {
            val simpleDateFormat =
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
            val date = simpleDateFormat.parse(time.toString())
            SimpleDateFormat(format).format(date)
        } catch (e: Exception) {
            "n.a."
        }
    }

    /**
     * The manager stops calling this service, but serviceListener stays set until removeListener
     * is called.
     */
    fun stopService() {
        navigationController?.removeListener(this)
        stopSelf()
    }

    /**
     * Setting a listener replaces any previous one, because only one is kept.
     */
    fun setListener(listener: NavigationListener) {
        this.serviceListener = listener
    }

    fun removeListener() {
        this.serviceListener = null
    }

    inner class LocalBinder : Binder() {
        val service: NavigationService
            get() = this@NavigationService
    }

    companion object {
        /**
         * START_NAVIGATION, RESUME_NAVIGATION and ACTIVITY_CLASS_NAME are intent extra keys read
         * by onStartCommand. Only the presence of the first two is checked.
         */
        const val START_NAVIGATION = "START_NAVIGATION"
        const val RESUME_NAVIGATION = "RESUME_NAVIGATION"
        /**
         * This id is shared by channel creation and the API 26 and later builder, so both must use
         * the same value.
         */
        const val notificationChannelId = "NavigationChannelId"
        const val ACTIVE_CHECK_IN_CLICKED = "ACTIVE_CHECK_IN_CLICKED"
        const val ACTIVITY_CLASS_NAME = "ACTIVITY_CLASS_NAME"
    }
}
