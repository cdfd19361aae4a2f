/*
 * Robolectric tests that drive the download-and-install flow against the test server. A detail
 * screen or a hand-built intent starts DownloadApkService, and runService runs it and waits for
 * its static isDownloading flag to drop. The tests then check the saved file, its database row,
 * notification 258 and the install request. Utils holds static state that the tests share
 * (downloadApkReceiver, installingPackage), so it is reset before each test. onDownloadMessage
 * wraps whatever receiver a screen registered, so a test can watch the service's result codes.
 * Later tests cover xapk unpacking in InstallerActivity and opening or uninstalling an installed
 * app from the detail menu.
 */
package com.syleria

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.os.ResultReceiver
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.syleria.activities.AppDetail
import com.syleria.activities.InstallerActivity
import com.syleria.activities.SettingsPreferences
import com.syleria.models.AppInfo
import com.syleria.services.DownloadApkService
import com.syleria.tv.ui.activity.TvMainActivity
import com.syleria.util.DatabaseHelper
import com.syleria.util.FileHashUtils
import com.syleria.util.PathUtils
import com.syleria.util.Utils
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class DownloadInstallTest : ServerTest() {

    /**
     * Runs before each test: the downloads folder needs write permission, and the static receiver
     * and installing-package name are cleared so a screen or install left by an earlier test
     * cannot receive or change this test's messages.
     */
    @Before
    fun grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Utils.downloadApkReceiver = null
        Utils.installingPackage = null
        Utils.cleanUp(app)
    }

    /**
     * Parses the object under "data" of the server's answer for a catalogue id; the tests use it
     * both to fill intents and as the expected values (sha512, apkUrl, versionCode, packagename).
     */
    private fun info(id: Int) = AppInfo.fromJSONObject(get("/apps/$id").getJSONObject("data"))

    /**
     * setup drives the detail through create, start and resume with the AppInfo under the
     * "appInfo" extra, so its views exist before the test clicks them.
     */
    private fun openDetail(id: Int): ActivityController<AppDetail> =
        Robolectric.buildActivity(AppDetail::class.java, Intent(app, AppDetail::class.java).putExtra("appInfo", info(id))).setup()

    /** Runs a download service as the system would run the one a screen started. */
    private fun runService(intent: Intent = shadowOf(app).nextStartedService) {
        // startCommand calls onStartCommand with flags 0 and start id 1; the download runs on its
        // own thread, so the helper waits for the static flag before the test reads files or rows.
        Robolectric.buildService(DownloadApkService::class.java, intent).create().startCommand(0, 1)
        waitUntil { !DownloadApkService.isDownloading() }
    }

    /**
     * Builds the extras a screen sends the service: apk_url, update_packagename, versioncode and
     * sha512; a non-null sha512 argument replaces the server's hash so a test can force a
     * mismatch.
     */
    private fun download(id: Int, sha512: String? = null) = Intent(app, DownloadApkService::class.java).apply {
        val a = info(id)
        putExtra("apk_url", a.apkUrl).putExtra("update_packagename", a.packagename).putExtra("versioncode", a.versionCode)
        putExtra("sha512", sha512 ?: a.sha512)
    }

    /**
     * Resolves a name inside the downloads folder PathUtils gives for the current settings, so it
     * follows a download_path set in the test.
     */
    private fun file(name: String) = File(PathUtils().getPathDownloads(app), name)

    /**
     * Opens the shared database, looks the row up by the package name the tests pass, and closes
     * it again; the tests read a null result as "no row".
     */
    private fun row(name: String) = DatabaseHelper.getInstance(app).run { open(); getDownload(name).also { close() } }

    private fun status(detail: Activity) = detail.findViewById<TextView>(R.id.tv_status_download).text.toString()

    /** Reports the service's messages to the test as they are sent, on the download's thread. */
    private fun onDownloadMessage(action: (Int) -> Unit) {
        // The screen's receiver, if any, is kept and each message is forwarded to it after the
        // test's action, so the screen still updates. With a null handler, send calls
        // onReceiveResult directly on the sending thread, which lets a test react in the middle of
        // a download.
        val screen = Utils.downloadApkReceiver
        Utils.downloadApkReceiver = object : ResultReceiver(null) {
            override fun onReceiveResult(code: Int, data: Bundle?) {
                action(code)
                screen?.send(code, data)
            }
        }
    }

    /** The extracted apk handed to the system installer, with the request code of an xapk's apk. */
    private fun installRequest(installer: Activity): ShadowActivity.IntentForResult {
        // nextStartedActivityForResult consumes each request it returns, so requests with other
        // codes started on the way are dropped while polling for 1122.
        var install: ShadowActivity.IntentForResult? = null
        waitUntil { shadowOf(installer).nextStartedActivityForResult?.takeIf { it.requestCode == 1122 }?.also { install = it } != null }
        return install!!
    }

    /** Opens the app's detail and downloads it with the download button. */
    private fun downloadFromDetail(id: Int): AppDetail {
        // The click only starts the service; the test waits until it is queued (peek leaves it
        // there) and then runs it itself through runService's default argument.
        val detail = openDetail(id).get()
        detail.findViewById<View>(R.id.rl_status_download).performClick()
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        runService()
        return detail
    }

    /** No screen of the app is in sight (the count is static, and earlier tests left theirs). */
    private fun noScreenInSight() =
        UptodownApp::class.java.getDeclaredField("visibleActivities").apply { isAccessible = true }.setInt(null, 0)

    /**
     * Downloads app 12 into a folder on a second volume and checks the file's SHA-512 against the
     * server's and the row's progress of 100. A second click on the same area, now labelled
     * install, must start ACTION_INSTALL_PACKAGE with request code 1123 on the FileProvider uri
     * and record the package as installing.
     */
    @Test
    fun downloadFromTheDetailIsCheckedStoredAndThenInstalledThroughTheSystemInstaller() {
        // The download folder chosen is on a second storage volume (an SD card).
        app.getSharedPreferences("SettingsPreferences", 0).edit().putString("download_path", File(app.dataDir, "sdcard1/Syleria/Apps").path + "/").commit()
        val detail = downloadFromDetail(12)
        // The label changes from the service's messages on the main thread; waiting for the
        // install text keeps the checks below from running ahead of the screen.
        waitUntil { status(detail) == app.getString(R.string.instalar) }
        // The file name joins package name and version code, com.example.chat with 21 giving
        // com.example.chat21.apk.
        assertEquals(info(12).sha512, FileHashUtils.computeSha512(file("com.example.chat21.apk").path))
        assertEquals(100, row("com.example.chat").progress)

        detail.findViewById<View>(R.id.rl_status_download).performClick()
        val install = shadowOf(detail).nextStartedActivityForResult
        assertEquals(1123, install.requestCode)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.action)
        // Expects the content uri FileProvider builds for the downloaded file under the
        // com.syleria.provider authority.
        assertEquals(FileProvider.getUriForFile(app, "com.syleria.provider", file("com.example.chat21.apk")), install.intent.data)
        assertEquals("com.example.chat", Utils.installingPackage)
    }

    /**
     * With install_apk_rooted set, the install click shows a dialog first; the negative answer
     * must leave automatic installs off and fall back to the same request 1123 the plain install
     * uses.
     */
    @Test
    fun withRootAnsweringNoToAutomaticInstallsKeepsThemOffAndUsesTheSystemInstaller() {
        app.getSharedPreferences("SettingsPreferences", 0).edit().putBoolean("install_apk_rooted", true).commit()
        val detail = downloadFromDetail(12)
        waitUntil { status(detail) == app.getString(R.string.instalar) }
        detail.findViewById<View>(R.id.rl_status_download).performClick()
        var dialog: AlertDialog? = null
        // getLatestDialog can return a dialog that is not yet showing; the loop keeps the last
        // AlertDialog seen once isShowing is true.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.also { dialog = it }?.isShowing == true }
        dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // Idles the main looper so work the button click posted runs before the two checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(SettingsPreferences.isAutoInstallEnabled(app))
        assertEquals(1123, shadowOf(detail).nextStartedActivityForResult.requestCode)
    }

    /**
     * The cancel icon is clicked from inside the first message (200), on the download thread, so
     * the cancel lands mid-download. Only 203 may follow, and neither the file nor its row may
     * remain.
     */
    @Test
    fun theCancelIconStopsTheDownloadAndLeavesNoFileNorRow() {
        val detail = openDetail(13).get()
        val codes = ArrayList<Int>()
        onDownloadMessage { code ->
            codes.add(code)
            if (code == 200) detail.findViewById<View>(R.id.iv_cancel_downloading).performClick()
        }
        runService(download(13))
        assertEquals(listOf(200, 203), codes)
        assertFalse(file("com.example.filebox50.apk").exists())
        assertNull(row("com.example.filebox"))
    }

    @Test
    fun aRestartWithoutAnIntentStopsTheService() {
        // create() without a start command, then a null intent, as the system passes when it
        // restarts a sticky service: no download may begin and the service must stop itself.
        val service = Robolectric.buildService(DownloadApkService::class.java).create().get()
        service.onStartCommand(null, 0, 1)
        assertFalse(DownloadApkService.isDownloading())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aFileWhoseSha512DiffersIsRefusedAndRemovedAndTheNotificationSaysSo() {
        // With the visible-screen count at zero, the test checks what the service writes into
        // notification 258.
        noScreenInSight()
        val codes = ArrayList<Int>()
        onDownloadMessage { codes.add(it) }
        // The given hash cannot match the served file, so the check after the download fails. The
        // last message must be 203, the notification must show the download-error text, and the
        // file and row must be removed.
        runService(download(12, "00ff"))
        assertEquals(203, codes.last())
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(app.getString(R.string.descarga_error), shadowOf(manager).getNotification(258).extras.getString(NotificationCompat.EXTRA_TEXT))
        assertFalse(file("com.example.chat21.apk").exists())
        assertNull(row("com.example.chat"))
    }

    @Test
    fun theDownloadNotificationShowsProgressAndThenTheFinishedDownload() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        noScreenInSight()
        val shown = HashMap<Int, android.app.Notification>()
        // Each message below 202 snapshots notification 258 at the moment it is sent; the map
        // keeps only the latest snapshot per code.
        onDownloadMessage { if (it < 202) shown[it] = shadowOf(manager).getNotification(258) }
        runService(download(14))
        // Infix and binds tighter than !=, so this tests the ongoing bit. The !! fails the test if
        // code 200 or 201 was never sent.
        for (code in listOf(200, 201)) assertTrue(shown[code]!!.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        val done = shadowOf(manager).getNotification(258)
        assertEquals(app.getString(R.string.descarga_completada), done.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals(0, done.flags and android.app.Notification.FLAG_ONGOING_EVENT)
    }

    /**
     * An xapk downloaded from the detail goes to InstallerActivity rather than the system
     * installer. The apk is extracted into the xapk folder and handed over with 1122, and one file
     * is placed under the package's obb folder. An OK result shows the success text, turns the
     * button into Open and deletes the extracted apk.
     */
    @Test
    fun aDownloadedXapkIsUnpackedAndItsApkHandedToTheInstaller() {
        downloadFromDetail(31)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(InstallerActivity::class.java.name, started.component!!.className)
        val installer = Robolectric.buildActivity(InstallerActivity::class.java, started).setup().get()
        val install = installRequest(installer)
        val apk = File(Utils.getXapkDir(app), "com.example.starracer.apk")
        assertEquals(FileProvider.getUriForFile(app, "com.syleria.provider", apk), install.intent.data)
        // listFiles returns null when the obb folder is missing, which !! turns into a test
        // failure.
        assertTrue(File(Environment.getExternalStorageDirectory(), "Android/obb/com.example.starracer").listFiles()!!.size == 1)

        // Plays the system installer returning RESULT_OK for the handed-over request.
        shadowOf(installer).receiveResult(install.intent, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.xapk_installation_success), installer.findViewById<TextView>(R.id.tv_msg_installer_activity).text.toString())
        assertEquals(app.getString(R.string.open), installer.findViewById<TextView>(R.id.tv_install_installer_activity).text.toString())
        assertFalse(apk.exists())
    }

    /**
     * Starts InstallerActivity on a local xapk path given in the realPath extra, without any
     * download.
     */
    private fun installer(xapk: File) = Robolectric.buildActivity(InstallerActivity::class.java,
        Intent(app, InstallerActivity::class.java).putExtra("realPath", xapk.path)).setup().get()

    @Test
    fun aBrokenXapkSaysTheInstallationFailed() {
        // mkdirs because the downloads folder may not exist yet; the content is plain text, not a
        // zip archive.
        val installer = installer(file("broken.xapk").apply { parentFile!!.mkdirs(); writeText("not a zip") })
        waitUntil { installer.text(R.id.tv_msg_installer_activity) == app.getString(R.string.xapk_installation_failed) }
    }

    @Test
    fun anXapkWithSplitApksHandsTheBaseApkToTheInstaller() {
        val xapk = file("split.xapk").apply { parentFile!!.mkdirs() }
        ZipOutputStream(xapk.outputStream()).use { zip ->
            for ((name, bytes) in listOf("base.apk" to URL(info(12).apkUrl).readBytes(), "split_config.arm64_v8a.apk" to ByteArray(10))) {
                // Each entry is opened, written and closed in turn, as ZipOutputStream requires.
                zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
            }
        }
        val install = installRequest(installer(xapk))
        assertEquals(FileProvider.getUriForFile(app, "com.syleria.provider", File(Utils.getXapkDir(app), "base.apk")), install.intent.data)
    }

    /**
     * Opening a downloaded xapk with ACTION_VIEW on the TV home screen must forward it to
     * InstallerActivity. Once the install button is visible, its click must lead to the 1122
     * request.
     */
    @Test
    fun anXapkOpenedWithTheAppGoesToTheInstallerWhichReceivesItFirst() {
        noScreenInSight()
        runService(download(31))
        // The service names an xapk like an apk: package name, version code, then .xapk.
        val xapk = Uri.fromFile(file("com.example.starracer" + info(31).versionCode + ".xapk"))
        val home = Robolectric.buildActivity(TvMainActivity::class.java, Intent(Intent.ACTION_VIEW, xapk)).setup().get()
        val started = shadowOf(home).nextStartedActivity
        assertEquals(InstallerActivity::class.java.name, started.component!!.className)
        val installer = Robolectric.buildActivity(InstallerActivity::class.java, started).setup().get()
        val installButton = installer.findViewById<TextView>(R.id.tv_install_installer_activity)
        waitUntil { installButton.visibility == View.VISIBLE }
        installButton.performClick()
        installRequest(installer)
    }

    /**
     * Registers com.example.chat, the package of app 12, as version 2.1 with code 21, so the
     * detail sees it installed.
     */
    private fun installChat() = shadowOf(app.packageManager)
        .installPackage(PackageInfo().apply { packageName = "com.example.chat"; versionName = "2.1"; longVersionCode = 21 })

    /**
     * With a launcher activity registered, the detail's Open button and the download menu item
     * both start that activity, and no service is started. The uninstall item starts
     * ACTION_UNINSTALL_PACKAGE for package:com.example.chat with request 1001. Once the package is
     * deleted and the result has come back, the screen must show the download label again and hide
     * Open.
     */
    @Test
    fun anInstalledAppOpensAndIsUninstalledFromTheMenu() {
        val pm = shadowOf(app.packageManager)
        installChat()
        val main = ComponentName("com.example.chat", "com.example.chat.Main")
        pm.addActivityIfNotPresent(main)
        // A MAIN/LAUNCHER filter on the added activity lets the package manager resolve a launch
        // intent for the package.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val controller = openDetail(12)
        val detail = controller.get()
        val open = detail.findViewById<TextView>(R.id.tv_open_download_button)
        waitUntil { open.visibility == View.VISIBLE }
        open.performClick()
        assertEquals(main, shadowOf(detail).nextStartedActivity.component)
        // The menu item titled "Open" opens the app too, and downloads nothing.
        detail.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_download, 0)
        assertEquals(main, shadowOf(detail).nextStartedActivity.component)
        assertNull(shadowOf(app).peekNextStartedService())

        detail.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_uninstall, 0)
        val uninstall = shadowOf(detail).nextStartedActivityForResult
        assertEquals(1001, uninstall.requestCode)
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.action)
        assertEquals(Uri.parse("package:com.example.chat"), uninstall.intent.data)

        // The package is deleted before the result is delivered, as the system's uninstall
        // finishes before returning.
        pm.deletePackage("com.example.chat")
        shadowOf(detail).receiveResult(uninstall.intent, Activity.RESULT_OK, null)
        // Pause and resume run the screen's lifecycle again so it can re-read the installed state.
        controller.pause().resume()
        waitUntil { status(detail) == app.getString(R.string.updates_button_download_app) && open.visibility == View.GONE }
    }

    /**
     * With install_apk_as_root_system set and DELETE_PACKAGES requested, uninstall goes through
     * the package manager with no screen started. Polling delivers the shadow's queued uninstall
     * results until the screen shows the download state.
     */
    @Test
    fun installedAsSystemTheAppIsUninstalledSilentlyAndTheStatusReachesTheScreen() {
        app.getSharedPreferences("SettingsPreferences", 0).edit().putBoolean("install_apk_as_root_system", true).commit()
        // Installed as a system app, it holds the right to delete packages.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(Manifest.permission.DELETE_PACKAGES)
        installChat()
        val detail = openDetail(12).get()
        val open = detail.findViewById<TextView>(R.id.tv_open_download_button)
        waitUntil { open.visibility == View.VISIBLE }
        detail.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_uninstall, 0)
        waitUntil {
            shadowOf(app.packageManager).doPendingUninstallCallbacks()
            open.visibility == View.GONE && status(detail) == app.getString(R.string.updates_button_download_app)
        }
        // Null means no uninstall screen was opened.
        assertNull(shadowOf(detail).nextStartedActivity)
    }
}
