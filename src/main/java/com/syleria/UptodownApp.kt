package com.syleria

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.pm.PackageInfoCompat
import com.squareup.picasso.Picasso
import com.syleria.activities.SettingsPreferences
import com.syleria.core.UptodownCoreApplication
import com.syleria.models.Positive
import com.syleria.models.UserSession
import com.syleria.receivers.TrackingReceiver
import com.syleria.util.ContextWrapper
import com.syleria.util.Utils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import java.util.Locale

/**
 * The application: keeps the stack of open activities and which of them are visible, and the
 * app-wide flags and helpers the screens and services share.
 */
class UptodownApp : UptodownCoreApplication() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        try {
            Picasso.setSingletonInstance(Picasso.Builder(this).build())
        } catch (e: IllegalStateException) {
            // Already set up by an earlier instance of the application in this process.
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Utils.activityStack.add(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                visibleActivities++
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                visibleActivities--
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                Utils.activityStack.remove(activity)
            }
        })
        onConnectivityChange(this)
        // An alarm doesn't outlive a reboot: the update checks the user agreed to resume here.
        if (canTrack() && !TrackingReceiver.isTrackingScheduled(this)) TrackingReceiver.scheduleTracking(this, 5000L)
    }

    companion object {
        @JvmField
        val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

        @JvmField
        val mainDispatcher: CoroutineDispatcher = Dispatchers.Main

        @JvmField
        var titleTypeface: Typeface = tfRobotoBold

        @JvmField
        var textTypeface: Typeface = tfRobotoRegular

        @JvmField
        var labelTypeface: Typeface = tfRobotoBold

        @JvmField
        var secondaryTypeface: Typeface = tfRobotoLight

        @JvmField
        var ratingTypeface: Typeface = tfRobotoLight

        @JvmField
        var fontNumbers: Typeface = tfRobotoLight

        /**
         * Appended to image URLs to ask the server for a given format or size.
         */
        const val featureParams = ""

        @JvmField
        var positivesDetected: ArrayList<Positive>? = null

        private var appContext: Context? = null
        private var visibleActivities = 0
        private var trackingRunning = false
        private var connected = false

        @JvmStatic
        fun getAppContext(): Context? = appContext

        @JvmStatic
        fun isInForeground(): Boolean = visibleActivities > 0

        @JvmStatic
        fun hasActivitiesOpen(): Boolean = Utils.activityStack.isNotEmpty()

        /**
         * Off: this build installs from its own server, not from the Play store.
         */
        @JvmStatic
        fun isGooglePlayVersion(): Boolean = false

        @JvmStatic
        fun isTablet(): Boolean =
            appContext?.getString(R.string.screen_type)?.equals("phone", ignoreCase = true) == false

        /**
         * Update checks run only once the user has agreed to them in the tracking dialog.
         */
        @JvmStatic
        fun canTrack(): Boolean =
            appContext?.let { SettingsPreferences.getGdprTracking(it) == "1" } ?: false

        @JvmStatic
        fun isTracking(): Boolean = trackingRunning

        /**
         * Runs an update check now, if the user agreed to them (a run that can't track never
         * reports its end).
         */
        @JvmStatic
        fun startTracking() {
            appContext?.takeIf { canTrack() }?.let {
                trackingRunning = true
                TrackingReceiver().startTracking(it, null)
            }
        }

        @JvmStatic
        fun trackingFinished() {
            trackingRunning = false
        }

        @JvmStatic
        fun onConnectivityChange(context: Context) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            connected = manager?.activeNetworkInfo?.isConnected == true
        }

        @JvmStatic
        fun hasInternet(): Boolean = connected

        private var lastClick: Long? = null

        /**
         * False for a tap that comes within half a second of the last one that was let through.
         */
        @JvmStatic
        fun preventClicksRepeated(): Boolean {
            val now = SystemClock.elapsedRealtime()
            if (lastClick?.let { now - it in 0 until 500 } == true) return false
            lastClick = now
            return true
        }

        /**
         * The slide-in opening of a screen, or none when the user turned animations off.
         */
        @JvmStatic
        fun getPreferedSlide(context: Context): ActivityOptionsCompat? =
            if (SettingsPreferences.isAnimations(context)) {
                ActivityOptionsCompat.makeCustomAnimation(context, R.anim.left_to_right_in, R.anim.fade_out)
            } else {
                null
            }

        /**
         * After a sign-in: the app-wide session token (UTOKEN) becomes the signed-in user's.
         */
        @JvmStatic
        fun resetSession(context: Context) {
            SettingsPreferences.setUtoken(context, UserSession.getSession(context)?.token)
        }

        /**
         * The lists that depend on the session are loaded again when their screens next show:
         * those screens load them on every resume.
         */
        @JvmStatic
        fun refreshLists(context: Context) {
        }

        /**
         * The installed apps the screens act on have been read in this process.
         */
        @JvmStatic
        fun isCurrentDataValid(): Boolean = Utils.getCachedInstalledApps() != null

        /**
         * NPG TV boxes get the list of app versions known to be stable on them.
         */
        @JvmStatic
        fun isNpgDevice(context: Context): Boolean = Build.MANUFACTURER.equals("NPG", ignoreCase = true)

        @JvmStatic
        fun getVersionCode(context: Context): Long =
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

        /**
         * Stores the language and makes it the one the app's resources use from now on.
         */
        @JvmStatic
        fun changeLanguage(activity: Activity, language: String) {
            SettingsPreferences.setLanguage(activity, language)
            ContextWrapper.wrap(activity.applicationContext, Locale(language))
        }
    }
}
