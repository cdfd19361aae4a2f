/*
 * Tests for the screen listing installed apps the server flags as positives. installStubApp
 * registers a package in the shadow package manager whose source file is the apk the stub serves,
 * with a fixed signature. rows lays out a RecyclerView so its child rows can be searched and
 * clicked. Each test first sets the static positivesDetected list, then opens PositiveApps and
 * waits for the names it expects.
 */
package com.syleria

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syleria.activities.AppDetail
import com.syleria.activities.PositiveApps
import com.syleria.activities.VirusTotalReport
import com.syleria.models.App
import com.syleria.models.AppInfo
import com.syleria.tv.ui.activity.TvOldVersionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL
import java.time.Duration

/** Installs a package whose APK file is the one the stub serves for catalogue app id. */
fun ServerTest.installStubApp(id: Int, packagename: String = get("/apps/$id").getJSONObject("data").getString("packagename")) {
    // The JSON is fetched again here; the default argument's copy is not visible inside the body.
    val data = get("/apps/$id").getJSONObject("data")
    // Writes the served apk bytes into the cache dir under the package name, so one id installed
    // under two names gives two files.
    val file = File(app.cacheDir, "$packagename.apk").apply { writeBytes(URL(data.getString("url_apk")).readBytes()) }
    val pm = shadowOf(app.packageManager)
    // Installs only when the package is unknown; either way the signature and sourceDir below are
    // set on the stored info, so a second call for the same package only refreshes them.
    pm.getInternalMutablePackageInfo(packagename) ?: pm.installPackage(PackageInfo().apply {
        packageName = packagename
        versionName = "1.0"
        applicationInfo = ApplicationInfo().apply { packageName = packagename; nonLocalizedLabel = data.getString("nombre") }
    })
    pm.getInternalMutablePackageInfo(packagename).apply {
        signatures = arrayOf(Signature("0a0b"))
        applicationInfo!!.sourceDir = file.path
    }
}

/** The row views of a list, after a layout pass. */
fun RecyclerView.rows(): List<View> {
    // Runs pending main-looper work such as adapter updates, then measures 1080 pixels wide with
    // unbounded height so every row is laid out, not just a screen's worth.
    shadowOf(Looper.getMainLooper()).idle()
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    layout(0, 0, 1080, measuredHeight)
    return (0 until childCount).map { getChildAt(it) }
}

@RunWith(RobolectricTestRunner::class)
class PositiveAppsTest : ServerTest() {
    private fun open(): Pair<PositiveApps, RecyclerView> {
        val activity = Robolectric.buildActivity(PositiveApps::class.java).setup().get()
        return activity to activity.findViewById(R.id.rv_positives)
    }

    /**
     * Rows without a name view, such as the summary row at position 0, are skipped.
     */
    private fun names(rv: RecyclerView) = rv.rows().mapNotNull { it.findViewById<TextView>(R.id.tv_name_app_positive)?.text?.toString() }

    private fun longPress(rv: RecyclerView, name: String): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rv.rows().first { it.findViewById<TextView>(R.id.tv_name_app_positive)?.text == name }.performLongClick()
        // The dialog's root is reached through its title view, so the caller can find every option
        // in it.
        return ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.tv_positive_title).rootView
    }

    /**
     * Of the two installed apps only Clean Up may be listed. Notification 258, posted beforehand,
     * must be cancelled by opening the screen, and the summary row must count one.
     */
    @Test
    fun listsOnlyTheFlaggedInstalledAppAndClearsItsNotification() {
        UptodownApp.positivesDetected = null
        installStubApp(12)
        installStubApp(22)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifications.notify(258, Notification())
        val (_, rv) = open()
        waitUntil { names(rv) == listOf("Clean Up") }
        assertNull(shadowOf(notifications).getNotification(258))
        assertEquals(app.getString(R.string.positives_summary, 1), rv.rows()[0].findViewById<TextView>(R.id.tv_summary_positives).text)
    }

    @Test
    fun checkAgainSendsTheInstalledFilesToTheServerAnew() {
        // Starting from an empty list, the adapter first holds one item; only after the check
        // button does the flagged app appear.
        UptodownApp.positivesDetected = ArrayList()
        installStubApp(22)
        val (_, rv) = open()
        waitUntil { rv.adapter?.itemCount == 1 }
        rv.rows()[0].findViewById<View>(R.id.tv_check_positives).performClick()
        waitUntil { names(rv) == listOf("Clean Up") }
    }

    @Test
    fun optionsOpenDetailVirusReportAndOldVersions() {
        UptodownApp.positivesDetected = null
        installStubApp(22)
        val (activity, rv) = open()
        waitUntil { names(rv).isNotEmpty() }
        // Each call long-presses for a new dialog, clicks one option and polls until the screen
        // has started an activity.
        fun choose(option: Int): android.content.Intent {
            longPress(rv, "Clean Up").findViewById<View>(option).performClick()
            var started: android.content.Intent? = null
            waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
            return started!!
        }
        val detail = choose(R.id.tv_open_app_details_positive)
        assertEquals(AppDetail::class.java.name, detail.component!!.className)
        assertEquals(22, detail.getParcelableExtra<AppInfo>("appInfo")!!.appId)
        assertEquals(22, choose(R.id.tv_virus_report_positive).getParcelableExtra<AppInfo>("appInfo")!!.appId)
        val old = choose(R.id.tv_rollback_positive)
        assertEquals(TvOldVersionsActivity::class.java.name, old.component!!.className)
        assertEquals("com.example.cleanup", old.getParcelableExtra<App>("app")!!.packagename)
    }

    /**
     * Installing the same served apk under this app's own package name adds a second row named
     * app_name. Its dialog must hide uninstall and the fourth separator but keep the third, while
     * Clean Up still offers uninstall.
     */
    @Test
    fun thisAppIsNotOfferedForUninstallAndItsSeparatorGoesWithIt() {
        UptodownApp.positivesDetected = null
        installStubApp(22)
        installStubApp(22, app.packageName)
        val (_, rv) = open()
        waitUntil { names(rv).size == 2 }
        val own = longPress(rv, app.getString(R.string.app_name))
        assertEquals(View.GONE, own.findViewById<View>(R.id.tv_uninstall_positive).visibility)
        assertEquals(View.GONE, own.findViewById<View>(R.id.separador4).visibility)
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.separador3).visibility)
        assertEquals(View.VISIBLE, longPress(rv, "Clean Up").findViewById<View>(R.id.tv_uninstall_positive).visibility)
    }
}
