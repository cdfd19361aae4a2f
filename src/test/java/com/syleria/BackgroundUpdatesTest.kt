/*
 * Exercises the background update chain under Robolectric. A Wi-Fi broadcast or the app's onCreate
 * schedules a check alarm; firing it stores the updates found in the database and sets the next
 * alarm; DownloadUpdatesService then fetches the files, and InstallUpdatesService asks to install
 * them. The setup gives every test two installed apps that are behind the server's versions,
 * tracking consent, automatic downloads off and an active Wi-Fi network. Each test then changes
 * preferences, database rows or the server's state before driving the chain. The helpers share the
 * shadow alarm, notification and package managers: track runs one check to its end, download runs
 * the service the check started, and updates reads the stored rows.
 */
package com.syleria

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ListRow
import com.syleria.activities.SettingsPreferences
import com.syleria.models.App
import com.syleria.models.Update
import com.syleria.receivers.TrackingReceiver
import com.syleria.services.DownloadUpdatesService
import com.syleria.services.InstallUpdatesService
import com.syleria.tv.ui.activity.TvMainActivity
import com.syleria.util.DatabaseHelper
import com.syleria.util.PathUtils
import com.syleria.util.Utils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BackgroundUpdatesTest : ServerTest() {
    /**
     * These are getters rather than stored values, so every access asks the current application
     * for its service or preference file.
     */
    private val prefs get() = app.getSharedPreferences("SettingsPreferences", 0)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val db get() = DatabaseHelper.getInstance(app)
    /**
     * A connected Wi-Fi NetworkInfo, used both as the active network and as the extra of the Wi-Fi
     * broadcast.
     */
    private val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
    /** The two outdated apps, and the server's version of each. */
    private val versions = mapOf("com.example.chat" to "21", "com.example.filebox" to "50")

    @Before
    fun outdatedAppsOnWifi() {
        // No screen of an earlier test is open, the user agreed to update checks.
        Utils.activityStack.clear()
        // The field is private and static, so it is reached by reflection and set with a null
        // receiver; this resets a count left behind by an earlier test.
        UptodownApp::class.java.getDeclaredField("visibleActivities").apply { isAccessible = true }.setInt(null, 0)
        // Automatic downloads start off; the tests that download set download_updates_auto back to
        // true.
        prefs.edit().putString("gdpr_tracking", "1").putBoolean("download_updates_auto", false).commit()
        // Version codes 20 and 40 are below the 21 and 50 in versions, which makes both apps
        // outdated; the last argument seeds a one-byte signature.
        install("com.example.chat", 20, 1)
        install("com.example.filebox", 40, 2)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(wifi)
    }

    /**
     * Registers a package with the shadow package manager; sourceDir is the apk's path, or null
     * when no file is given.
     */
    private fun install(pkg: String, versionCode: Int, signature: Int, apk: File? = null) =
        shadowOf(app.packageManager).installPackage(PackageInfo().also {
            it.packageName = pkg
            it.versionCode = versionCode
            it.signatures = arrayOf(Signature(byteArrayOf(signature.toByte())))
            it.applicationInfo = ApplicationInfo().also { a -> a.packageName = pkg; a.sourceDir = apk?.path }
        })

    /** The alarm goes off, and the check it runs ends by setting the next one. */
    private fun track() {
        // The alarm fired is whatever peekNextScheduledAlarm returns, so the one just scheduled
        // must be the earliest pending.
        TrackingReceiver.scheduleTracking(app, 0)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        waitUntil { alarms.peekNextScheduledAlarm() != null }
    }

    private fun updates(): List<Pair<String, String>> {
        db.open()
        // Pairs each stored update's package with its version code, in the order the helper
        // returns them; close runs even if the query throws.
        try { return db.updates.map { it.packageName to it.versionCode } } finally { db.close() }
    }

    /**
     * Null when no notification with the id exists or when it has no title extra.
     */
    private fun title(id: Int) = notifications.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)

    /**
     * Allows 3000 ms of slack, because the alarm was set at some moment before this reads the
     * clock; an alarm for 30 minutes passes if its trigger time is within 3 seconds of now plus
     * 1800000 ms.
     */
    private fun assertNextCheckIn(ms: Long) =
        assertEquals((System.currentTimeMillis() + ms).toDouble(), alarms.peekNextScheduledAlarm()!!.triggerAtTime.toDouble(), 3000.0)

    /** Runs the download service as the check started it, until it stops. */
    private fun download(): DownloadUpdatesService {
        // Drains the started-service queue up to the download service's intent; intents for other
        // services are consumed and lost, and first throws NoSuchElementException if none was
        // started.
        val start = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component!!.className == DownloadUpdatesService::class.java.name }
        // create followed by startCommand with flags 0 and start id 1 runs the service inside the
        // test; its work is then awaited through its own stopSelf.
        val service = Robolectric.buildService(DownloadUpdatesService::class.java, start).create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
        return service
    }

    /**
     * The expected file is the package with the server version and ".apk" appended, for example
     * com.example.chat21.apk in the downloads path.
     */
    private fun downloaded(pkg: String) = File(PathUtils().getPathDownloads(app), pkg + versions[pkg] + ".apk")

    /**
     * Reads the server's file for the same version over HTTP, for example
     * /files/com.example.chat_21.apk, so bytes can be compared.
     */
    private fun served(pkg: String) = URL("${server.baseUrl}/files/${pkg}_${versions[pkg]}.apk").readBytes()

    @Test
    fun wifiSchedulesACheckThatStoresTheTwoUpdatesAndNotifies() {
        // The third app is installed ahead of the server; instead of being listed as an update, it
        // must end up with ignoreUpdates set to 1.
        prefs.edit().putBoolean("beta_mode", true).commit()
        install("com.example.torchlight", 25, 3) // newer than the server's 20
        // The broadcast must schedule the first check about 5 seconds ahead; once that check has
        // run, the next must be about 30 minutes ahead.
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi))
        waitUntil { alarms.peekNextScheduledAlarm() != null }
        assertNextCheckIn(5000)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        waitUntil { alarms.peekNextScheduledAlarm() != null }

        assertNextCheckIn(30 * 60 * 1000)
        // Only the two outdated apps are stored, in the order versions lists them, and the
        // notification title counts them as " (2)".
        assertEquals(versions.toList(), updates())
        assertEquals(app.getString(R.string.updates) + " (2)", title(258))
        db.open()
        assertEquals(1, db.getApp("com.example.torchlight").ignoreUpdates)
        // The check must also store the server's appId for a known package, 12 for
        // com.example.chat, and the date limit answered by /date-limit?version=1.
        assertEquals(12, db.getApp("com.example.chat").appId)
        db.close()
        assertEquals(get("/date-limit?version=1").getString("date_limit"), SettingsPreferences.getDateLimit(app))
    }

    @Test
    fun theAppStartedAgainWithNoCheckPendingSchedulesOne() {
        // With nothing scheduled, calling the application's onCreate again must set the first
        // check 5 seconds ahead.
        assertNull(alarms.peekNextScheduledAlarm())
        app.onCreate()
        assertNextCheckIn(5000)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        waitUntil { alarms.peekNextScheduledAlarm() != null }
        assertEquals(versions.toList(), updates())
    }

    @Test
    fun maintenanceDeletesTheUpdatesAndDefersTheChecks() {
        db.open()
        // An update is stored before the check, so that its removal by the maintenance answer can
        // be seen.
        db.insertUpdate(Update("com.example.chat", "21", "2.1", 1))
        db.close()
        // While the server is in maintenance, the check must empty the stored updates and still
        // schedule the next check 30 minutes ahead.
        server.setMaintenance(3600)
        track()
        assertEquals(listOf<Pair<String, String>>(), updates())
        assertNextCheckIn(30 * 60 * 1000)

        server.setMaintenance(0)
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        // The looper is idled instead of polling, because the next alarm is expected without any
        // server request.
        shadowOf(Looper.getMainLooper()).idle()
        // Still within the hour: the next check is set at once, with nothing sent.
        assertNextCheckIn(30 * 60 * 1000)
        assertEquals(listOf<Pair<String, String>>(), updates())
    }

    @Test
    fun aBannedDeviceStoresNothing() {
        // A banned answer must leave isStatusCode526 true in the preferences, with nothing stored.
        server.setBanned(true)
        track()
        assertTrue(SettingsPreferences.isStatusCode526(app))
        assertEquals(listOf<Pair<String, String>>(), updates())
    }

    @Test
    fun anInstalledApkTheServerAsksForIsUploaded() {
        // 3000 bytes of 0 to 255 repeated, wrapped by toByte, give a known file to compare with
        // what the server received.
        val apk = File(app.filesDir, "tool.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        // sourceDir points at that file, so the check has an apk on disk for this package.
        install("org.other.tool", 3, 9, apk)
        track()
        track() // nothing changed since: now the server asks for the apk it doesn't know
        // Exactly one upload must reach the server, and it must match the installed file byte for
        // byte.
        assertArrayEquals(apk.readBytes(), server.uploads.values.single())
    }

    @Test
    fun theDownloadRunLeavesVerifiedFilesForTheInstaller() {
        // With downloads and installs on, both files must match the server's, and
        // InstallUpdatesService must be started for both packages; they may come in several
        // intents, hence the flatMap into one set.
        prefs.edit().putBoolean("download_updates_auto", true).putBoolean("auto_install", true).commit()
        track()
        download()

        for (pkg in versions.keys) assertArrayEquals(served(pkg), downloaded(pkg).readBytes())
        val installing = generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component!!.className == InstallUpdatesService::class.java.name }
            .flatMap { it.getParcelableArrayListExtra<App>("AppsToInstall")!! }.map { it.packagename }.toSet()
        assertEquals(versions.keys, installing)
        // The same notification id now carries the downloaded text instead of the update count.
        assertEquals(app.getString(R.string.notification_updates_downloaded),
            notifications.getNotification(258).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun aBrokenDownloadResumesAndACorruptOneIsDeleted() {
        prefs.edit().putBoolean("download_updates_auto", true).commit()
        track()
        val chat = served("com.example.chat")
        // Chat gets half of its served bytes, which the run must complete; filebox gets 100 zero
        // bytes, which the run must delete.
        downloaded("com.example.chat").apply { parentFile!!.mkdirs() }.writeBytes(chat.copyOf(chat.size / 2))
        downloaded("com.example.filebox").writeBytes(ByteArray(100))
        // An open downloads screen lists the folder again when the run ends.
        val grid = openDownloads().second
        // The grid first lists both files; after the run it must hold only the chat file.
        waitUntil { grid.adapter.size() == 2 }
        download().onDestroy()
        assertArrayEquals(chat, downloaded("com.example.chat").readBytes())
        assertFalse(downloaded("com.example.filebox").exists())
        waitUntil { grid.adapter.size() == 1 && (grid.adapter.get(0) as File).name == downloaded("com.example.chat").name }
    }

    @Test
    fun anExcludedAppGetsNoUpdateUntilItIsIncludedAgain() {
        prefs.edit().putBoolean("download_updates_auto", true).commit()
        // Writes the exclude flag for chat straight into the database, opening and closing the
        // helper around the write.
        fun exclude(flag: Int) = db.run { open(); updateApp(App().apply { packagename = "com.example.chat"; exclude = flag }); close() }
        exclude(1)
        track()
        // While excluded, chat is neither stored nor downloaded; after exclude(0) the next check
        // stores both apps again.
        assertEquals(listOf("com.example.filebox" to "50"), updates())
        download()
        assertFalse(downloaded("com.example.chat").exists())
        exclude(0)
        track()
        assertEquals(versions.toList(), updates())
    }

    @Test
    fun wifiOnlyWithoutWifiDownloadsNothing() {
        prefs.edit().putBoolean("download_updates_auto", true).commit()
        track()
        // The network switches to mobile after the check but before the download run, so the run
        // must not download.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val codes = mutableListOf<Int>()
        // Collects every result code the service reports through Utils.resultReceiver; the
        // receiver is cleared afterwards so that later tests don't keep it, and 105 must be among
        // the codes.
        Utils.resultReceiver = object : ResultReceiver(null) {
            override fun onReceiveResult(code: Int, data: Bundle?) { codes.add(code) }
        }
        download()
        Utils.resultReceiver = null
        assertTrue(105 in codes)
        assertFalse(downloaded("com.example.chat").exists())
        assertNull(notifications.getNotification(258))
    }

    @Test
    fun theInstallQueueGoesThroughEveryAppAndStops() {
        db.open()
        // Each update gets a fileName of the package plus ".apk", which the data of the install
        // prompt must end with.
        for (pkg in versions.keys) db.insertUpdate(Update(pkg, "1", "1", 1).apply { fileName = "$pkg.apk" })
        db.close()
        // The first app queued has no stored update: it is skipped and the rest still install.
        val apps = ArrayList((listOf("com.example.gone") + versions.keys).map { App().apply { packagename = it } })
        // With background false, each app that has a stored update must start an
        // ACTION_INSTALL_PACKAGE activity.
        val intent = Intent(app, InstallUpdatesService::class.java).putParcelableArrayListExtra("AppsToInstall", apps).putExtra("background", false)
        val service = Robolectric.buildService(InstallUpdatesService::class.java, intent).create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
        // Drains every started activity into pairs of action and last path segment; a started
        // intent without data would throw here.
        val prompts = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action to it.data!!.lastPathSegment }.toSet()
        assertEquals(versions.keys.map { Intent.ACTION_INSTALL_PACKAGE to "$it.apk" }.toSet(), prompts)

        // With installing updates off, the service stops at once.
        prefs.edit().putBoolean("install_updates", false).commit()
        // A second service built from the same intent must stop itself inside startCommand, before
        // any wait, leave isRunning false and start no activity.
        val off = Robolectric.buildService(InstallUpdatesService::class.java, intent).create().startCommand(0, 1).get()
        assertTrue(shadowOf(off).isStoppedBySelf)
        assertFalse(InstallUpdatesService.isRunning())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theHomeCountsTheUpdatesAfterACheck() {
        // The last row's header is the manage-apps entry; its name must gain " (2)" once a check
        // stores the two updates.
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val home = activity.supportFragmentManager.findFragmentById(R.id.tv_main_fragment) as BrowseSupportFragment
        fun manageApps() = home.adapter?.let { (it.get(it.size() - 1) as ListRow).headerItem.name }
        waitUntil { manageApps() == app.getString(R.string.manage_apps) }
        track()
        waitUntil { manageApps() == app.getString(R.string.manage_apps) + " (2)" }
    }
}
