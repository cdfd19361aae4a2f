/*
 * Tests the TV downloads screen: which files it lists, the delete and install options of the
 * dialog a click opens, a download resumed by DownloadApkService while the screen is shown, and
 * the checked flag set on leaving. Files come from the test server through served, and Download
 * rows are written as the service would write them through row. openDownloads builds the activity
 * and waits for the grid's first item, so every test here starts with at least one file listed.
 */
package com.syleria

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.Presenter
import com.syleria.models.Download
import com.syleria.services.DownloadApkService
import com.syleria.tv.ui.activity.TvMyDownloadsActivity
import com.syleria.util.DatabaseHelper
import com.syleria.util.FileHashUtils
import com.syleria.util.NotificationHelper
import com.syleria.util.PathUtils
import com.syleria.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/** Opens TV my downloads and waits for its grid to list something. */
fun openDownloads(): Pair<ActivityController<TvMyDownloadsActivity>, VerticalGridSupportFragment> {
    // Returns the controller as well, so tests can pause the activity or read what it started.
    val controller = Robolectric.buildActivity(TvMyDownloadsActivity::class.java).setup()
    val grid = controller.get().supportFragmentManager.findFragmentById(R.id.tv_my_downloads_fragment) as VerticalGridSupportFragment
    waitUntil { grid.adapter.size() > 0 }
    return controller to grid
}

@RunWith(RobolectricTestRunner::class)
class TvMyDownloadsTest : ServerTest() {
    private val db get() = DatabaseHelper.getInstance(app)
    /**
     * The app's downloads folder is created on each use, so writing the file never fails for a
     * missing folder.
     */
    private val chatApk get() = File(File(PathUtils().getPathDownloads(app)).apply { mkdirs() }, "com.example.chat21.apk")

    @Before
    fun noReceiver() {
        // Cleared before each test because Utils keeps the receiver between tests.
        Utils.downloadApkReceiver = null
    }

    private fun served(name: String) = URL(server.baseUrl + "/files/" + name).readBytes()

    /** A Download row as DownloadApkService stores it. */
    private fun row(file: File, progress: Int) = db.run {
        open()
        insertDownload(Download().apply { fileName = file.name; packageName = "com.example.chat"; this.progress = progress })
        close()
    }

    private fun choose(grid: VerticalGridSupportFragment, option: Int) {
        // Clicks the first grid item, then presses the option with that id in the dialog the click
        // opens.
        grid.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(Button(app)), grid.adapter.get(0), null, null)
        ShadowDialog.getLatestDialog().findViewById<TextView>(option).performClick()
    }

    /** A base APK that Play says needs its split APKs, built as the stub server builds its APKs. */
    private fun splitBase(file: File) {
        val manifest = File(app.cacheDir, "AndroidManifest.xml")
        manifest.writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.split">
            <application><meta-data android:name="com.android.vending.splits.required" android:value="true"/></application></manifest>""")
        // Needs aapt2 and the framework resources at these paths; a nonzero exit code fails the
        // test.
        val link = ProcessBuilder("/usr/bin/aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--manifest", manifest.path, "-o", file.path).inheritIO().start()
        assertEquals(0, link.waitFor())
    }

    @Test
    fun listsTheDownloadedApkAndXapkButNoSplitApksAndClearsTheNotification() {
        NotificationHelper.showUpdatesNotification(app, true)
        chatApk.writeBytes(served("com.example.chat_21.apk"))
        val device = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        File(device, "starracer.xapk").writeBytes(served("com.example.starracer_15.xapk"))
        // In the public downloads folder only the xapk is expected to list; the base declaring its
        // splits required, the split file and the text file are left out.
        splitBase(File(device, "base.apk"))
        File(device, "split_config.arm64_v8a.apk").writeText("not a whole package")
        File(device, "notes.txt").writeText("text")
        val grid = openDownloads().second
        // The app's own download first, then the xapk.
        assertEquals(listOf("com.example.chat21.apk", "starracer.xapk"), (0 until grid.adapter.size()).map { (grid.adapter.get(it) as File).name })
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Opening the screen must leave no notification under id 258.
        assertNull(shadowOf(manager).getNotification(258))
    }

    @Test
    fun deleteRemovesTheFileItsRowAndTheItem() {
        chatApk.writeBytes(served("com.example.chat_21.apk"))
        // A finished row, so the file and its row both exist for delete to remove.
        row(chatApk, 100)
        val grid = openDownloads().second
        choose(grid, R.id.tv_delete)
        assertFalse(chatApk.exists())
        assertEquals(0, grid.adapter.size())
        db.open()
        assertNull(db.getDownload(chatApk.name))
        db.close()
    }

    @Test
    fun installHandsTheFileToTheInstallerOnceItsDownloadIsOver() {
        chatApk.writeBytes(served("com.example.chat_21.apk"))
        row(chatApk, 50)
        val (controller, grid) = openDownloads()
        // At progress 50 install starts nothing; after the row is written again at 100, install
        // starts ACTION_INSTALL_PACKAGE with the FileProvider uri for the file.
        choose(grid, R.id.tv_install)
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
        row(chatApk, 100)
        choose(grid, R.id.tv_install)
        val install = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.action)
        assertEquals(FileProvider.getUriForFile(app, "com.syleria.provider", chatApk), install.intent.data)
    }

    @Test
    fun aDownloadResumedWhileOnScreenRefreshesItsItemAndLeavingMarksTheDownloadsSeen() {
        val whole = served("com.example.chat_21.apk")
        // Half the file and a row at 50 make the item show its progress bar at 50 when the screen
        // opens.
        chatApk.writeBytes(whole.copyOf(whole.size / 2))
        row(chatApk, 50)
        val (controller, _) = openDownloads()
        val progress = controller.get().findViewById<ProgressBar>(R.id.pb_download_item)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(50, progress.progress)

        val info = get("/apps/12").getJSONObject("data")
        // The service is driven directly with the extras of an update download; it finishes the
        // partial file, and the item on screen hides its bar once done.
        Robolectric.buildService(DownloadApkService::class.java, Intent(app, DownloadApkService::class.java)
            .putExtra("apk_url", info.getString("url_apk")).putExtra("update_packagename", "com.example.chat")
            .putExtra("versioncode", "21").putExtra("sha512", info.getString("sha512"))).create().startCommand(0, 1)
        waitUntil { !DownloadApkService.isDownloading() && progress.visibility == View.GONE }
        // The completed file's hash must equal the server's sha512, so the file on disk now
        // matches the served one.
        assertEquals(info.getString("sha512"), FileHashUtils.computeSha512(chatApk.path))

        // Pausing the screen marks the downloads as seen, stored as checked 1.
        controller.pause()
        db.readableDatabase.rawQuery("SELECT checked FROM downloads", null).use {
            it.moveToFirst()
            assertEquals(1, it.getInt(0))
        }
    }
}
