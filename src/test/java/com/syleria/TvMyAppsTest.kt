/*
 * Covers the TV my-apps screens and the options dialog that a click on an app opens. installApps
 * puts six packages into the shadow package manager, stores one pending update for FileBox, and
 * has Utils.loadInstalledApps read them, so every test starts from the same installed set and app
 * table. open builds a screen, finds its VerticalGridSupportFragment and waits for the first
 * items. click and option then play a grid click and a dialog choice, and the tests check the
 * database, files, started activities and services that result.
 */
package com.syleria

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.widget.Button
import android.widget.TextView
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.Presenter
import com.syleria.activities.AppDetail
import com.syleria.activities.debug.InfoApp
import com.syleria.models.App
import com.syleria.models.Download
import com.syleria.models.Update
import com.syleria.services.DownloadApkService
import com.syleria.tv.ui.activity.TvMyAppsActivity
import com.syleria.tv.ui.activity.TvOldVersionsActivity
import com.syleria.tv.ui.activity.TvRollbackActivity
import com.syleria.tv.ui.activity.TvUpdatesActivity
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TvMyAppsTest : ServerTest() {
    /**
     * Read on each use rather than held, since Robolectric gives each test a new application
     * object.
     */
    private val db get() = DatabaseHelper.getInstance(app)

    /** Installs a package through the shadow package manager; its apk file holds [bytes]. */
    private fun install(pkg: String, name: String, code: Long, system: Boolean = false, signature: String = "0a0b", enabled: Boolean = true) {
        // The apk file holds the package name's bytes, which backupWritesACopyOfTheApk later
        // compares the backup copy against.
        val apk = File(app.cacheDir, "$pkg.apk").apply { writeBytes(pkg.toByteArray()) }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "v$code"
            longVersionCode = code
            // Signature takes a hex string; android and Platform Tool share "0f0f", while the
            // other packages get the default.
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = name
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
                this.enabled = enabled
                sourceDir = apk.path
            }
        })
    }

    @Before
    fun installApps() {
        // The first test expects only Chat Pro, FileBox and this app itself by default; Clock
        // shows only with show_system_apps, while Platform Tool, signed like android, and the
        // disabled package never show.
        install("android", "Android System", 35, system = true, signature = "0f0f")
        install("com.example.chat", "Chat Pro", 20)
        install("com.example.filebox", "FileBox", 50)
        install("com.example.clock", "Clock", 3, system = true)
        install("com.example.platform", "Platform Tool", 1, signature = "0f0f")
        install("com.example.off", "Switched Off", 1, enabled = false)
        // The update check has stored FileBox's newer version (a code beyond Int's range).
        db.open()
        db.deleteAllUpdates()
        db.insertUpdate(Update("com.example.filebox", "4000000050", "5.0", 1000))
        db.close()
        // Run after the packages are installed, so the app table the screens read holds them;
        // later tests read these rows with getApp.
        Utils.loadInstalledApps(app)
        // Reset before each test because the counter lives in Utils; the debug-mode test sets it
        // to 5.
        Utils.debugCounter = 0
    }

    private fun open(activity: Class<out Activity>, extras: Intent.() -> Unit = {}): Pair<Activity, VerticalGridSupportFragment> {
        // The activity is cast to FragmentActivity to reach its fragment manager; extras let
        // callers add flags such as updates or rollback to the intent.
        val screen = Robolectric.buildActivity(activity, Intent(app, activity).apply(extras)).setup().get() as androidx.fragment.app.FragmentActivity
        val grid = screen.supportFragmentManager.findFragmentById(R.id.tv_my_apps_fragment) as VerticalGridSupportFragment
        // Items load in the background, so the grid can still be empty right after setup.
        waitUntil { grid.adapter.size() > 0 }
        return screen to grid
    }

    private fun names(grid: VerticalGridSupportFragment) = (0 until grid.adapter.size()).map { (grid.adapter.get(it) as App).name }

    private fun click(screen: Activity, grid: VerticalGridSupportFragment, name: String) {
        // Finds the item by its shown name; first throws if none has that name, failing the test.
        val item = (0 until grid.adapter.size()).map { grid.adapter.get(it) as App }.first { it.name == name }
        grid.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(Button(screen)), item, null, null)
    }

    /** Chooses an option in the dialog that a click on an app opens. */
    private fun option(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).performClick()

    /**
     * Opens, reads and closes the helper, giving the update row, or null once it has been deleted.
     */
    private fun update(pkg: String) = db.run { open(); getUpdate(pkg).also { close() } }

    @Test
    fun myAppsListsUserAppsWithTheOutdatedFirstAndThisAppFirstWhenItIsOutdated() {
        // FileBox comes first as the only app with a stored update; this app is listed last while
        // it has none.
        assertEquals(listOf("FileBox", "Chat Pro", "Syleria"), names(open(TvMyAppsActivity::class.java).second))
        db.open()
        // With an update stored for this app and system apps shown, this app moves ahead of
        // FileBox and Clock joins at the end.
        db.insertUpdate(Update(app.packageName, "2", "2.0", 1000))
        db.close()
        app.getSharedPreferences("SettingsPreferences", 0).edit().putBoolean("show_system_apps", true).commit()
        assertEquals(listOf("Syleria", "FileBox", "Chat Pro", "Clock"), names(open(TvMyAppsActivity::class.java).second))
    }

    @Test
    fun updatesListsOnlyTheOutdatedApp() {
        // Only FileBox has an update row, so it is the one item.
        assertEquals(listOf("FileBox"), names(open(TvUpdatesActivity::class.java) { putExtra("updates", true) }.second))
    }

    @Test
    fun excludingAnAppStoresTheFlagAndRemovesItsUpdateFileButNotTheUsersDownloads() {
        // The FileBox file has no Download row, while the Chat Pro file has one at progress 100,
        // which makes it the user's download that excluding must keep.
        val dir = File(PathUtils().getPathDownloads(app)).apply { mkdirs() }
        val (updateFile, userFile) = listOf("com.example.filebox40.apk", "com.example.chat20.apk").map { File(dir, it).apply { writeText("apk") } }
        db.open()
        db.insertDownload(Download().apply { fileName = userFile.name; packageName = "com.example.chat"; progress = 100 })
        db.close()
        val (screen, grid) = open(TvMyAppsActivity::class.java)
        click(screen, grid, "FileBox")
        // Excluding must set exclude to 1 on FileBox's app row, delete its update row and delete
        // its update file.
        option(R.id.tv_excluir)
        db.open()
        assertEquals(1, db.getApp("com.example.filebox").exclude)
        db.close()
        assertNull(update("com.example.filebox"))
        assertFalse(updateFile.exists())
        assertTrue(userFile.exists())
    }

    @Test
    fun ignoringTheVersionMarksTheUpdateIgnored() {
        val (screen, grid) = open(TvMyAppsActivity::class.java)
        click(screen, grid, "FileBox")
        option(R.id.tv_ignore_version)
        // Ignoring keeps the update row and sets its ignoreVersion to 1.
        assertEquals(1, update("com.example.filebox").ignoreVersion)
    }

    @Test
    fun backupWritesACopyOfTheApk() {
        val (screen, grid) = open(TvMyAppsActivity::class.java)
        click(screen, grid, "Chat Pro")
        option(R.id.tv_backup)
        // The copy is named package_versionCode.apk in the backup folder; the wait compares
        // lengths because the copy is written in the background.
        val copy = File(Utils.getPathBackup(app), "com.example.chat_20.apk")
        waitUntil { copy.length() == "com.example.chat".length.toLong() }
        assertArrayEquals("com.example.chat".toByteArray(), copy.readBytes())
    }

    @Test
    fun viewingTheDetailFindsTheAppOnTheServer() {
        val (screen, grid) = open(TvMyAppsActivity::class.java)
        click(screen, grid, "FileBox")
        // The AppDetail this opens must carry FileBox's package, found on the server.
        option(R.id.tv_ver_ficha)
        var started: Intent? = null
        waitUntil { shadowOf(screen).nextStartedActivity?.also { started = it } != null }
        assertEquals(AppDetail::class.java.name, started!!.component!!.className)
        assertEquals("com.example.filebox", started!!.getParcelableExtra<com.syleria.models.AppInfo>("appInfo")!!.packagename)
    }

    @Test
    fun rollbackOpensTheOldVersionsAndChoosingOneDownloadsIt() {
        // In rollback mode a click on an app starts TvOldVersionsActivity straight away.
        val (screen, grid) = open(TvRollbackActivity::class.java) { putExtra("rollback", true) }
        click(screen, grid, "Chat Pro")
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(TvOldVersionsActivity::class.java.name, started.component!!.className)
        val old = Robolectric.buildActivity(TvOldVersionsActivity::class.java, started).setup().get()
        val list = old.supportFragmentManager.fragments.first() as VerticalGridSupportFragment
        waitUntil { list.adapter.size() > 0 }
        // Server app 12 is Chat Pro, as the market-link test in TvSearchTest shows; the list must
        // show its version codes in the server's order.
        val versions = get("/apps/12/versions").getJSONArray("data")
        assertEquals((0 until versions.length()).map { versions.getJSONObject(it).getString("versioncode") },
            (0 until list.adapter.size()).map { (list.adapter.get(it) as com.syleria.models.OldVersion).versionCode })
        // Choosing the first version starts DownloadApkService with that version's url_apk and
        // isOldVersion true.
        list.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(Button(old)), list.adapter.get(0), null, null)
        val download = shadowOf(app).nextStartedService
        assertEquals(DownloadApkService::class.java.name, download.component!!.className)
        assertEquals(versions.getJSONObject(0).getString("url_apk"), download.getStringExtra("apk_url"))
        assertEquals(true, download.getBooleanExtra("isOldVersion", false))
    }

    @Test
    fun anAppStoredOutdatedWhoseUpdateIsInstalledLeavesUpdatesAndShares() {
        // The check stored Chat Pro as outdated; its update has been installed and its row deleted.
        db.open()
        // Chat Pro gets OUTDATED status with no update row behind it; the updates screen must not
        // list it, and sharing it must still send this detailUrl as the text.
        db.updateApp(db.getApp("com.example.chat").apply { status = App.Status.OUTDATED; detailUrl = server.baseUrl + "/app/12" })
        db.close()
        assertEquals(listOf("FileBox"), names(open(TvUpdatesActivity::class.java) { putExtra("updates", true) }.second))
        val (screen, grid) = open(TvMyAppsActivity::class.java)
        click(screen, grid, "Chat Pro")
        option(R.id.tv_share)
        // Sharing starts a chooser; the intent it wraps carries the text.
        val chooser = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(server.baseUrl + "/app/12", chooser.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun uninstallAsksTheSystemToRemoveTheApp() {
        val (screen, grid) = open(TvMyAppsActivity::class.java)
        click(screen, grid, "Chat Pro")
        option(R.id.tv_desinstalar)
        // Uninstall is started for a result, with a package URI as its data.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, request.intent.action)
        assertEquals("package:com.example.chat", request.intent.dataString)
    }

    @Test
    fun inDebugModeInfoAppShowsThePackageDetails() {
        // With the counter at 5, the tv_ejecutar option opens InfoApp, whose title is the label
        // and whose details include the package name.
        Utils.debugCounter = 5
        val (screen, grid) = open(TvMyAppsActivity::class.java)
        click(screen, grid, "Chat Pro")
        option(R.id.tv_ejecutar)
        val info = Robolectric.buildActivity(InfoApp::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals("Chat Pro", info.findViewById<TextView>(R.id.info_app_titulo_tv).text.toString())
        assertTrue(info.findViewById<TextView>(R.id.info_app_detalles_tv).text.contains("package: com.example.chat"))
    }
}
