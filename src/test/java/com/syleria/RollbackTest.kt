/*
 * Tests for the Rollback screen, which lists installed apps that have older versions on the
 * server, ordered by name. installFour installs four served apps, reloads the installed-app list
 * and marks filebox as having an old version downloaded. Without marketing consent the screen
 * shows an empty state with a button to the privacy settings. So each test either grants consent
 * first or goes through that screen.
 */
package com.syleria

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syleria.activities.AppDetail
import com.syleria.activities.GdprPrivacySettings
import com.syleria.activities.Rollback
import com.syleria.activities.SettingsPreferences
import com.syleria.models.AppInfo
import com.syleria.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RollbackTest : ServerTest() {
    private fun open() = Robolectric.buildActivity(Rollback::class.java).setup()

    /**
     * Each row of this list is a TextView itself.
     */
    private fun names(activity: Rollback) = activity.findViewById<RecyclerView>(R.id.rv_rollback).rows().map { (it as TextView).text.toString() }

    private fun installFour() {
        listOf(14, 13, 12, 21).forEach { installStubApp(it) }
        Utils.loadInstalledApps(app)
        Utils.markOldVersionDownloaded(app, "com.example.filebox")
    }

    @Test
    fun listsTheInstalledAppsWithOlderVersionsByNameLeavingIgnoredOnesOut() {
        SettingsPreferences.setMarketingConsentLevel(app, true)
        installFour()
        val activity = open().get()
        waitUntil { names(activity).isNotEmpty() }
        // Of the four installed apps only Chat Pro and Mail Swift may appear, in that order.
        assertEquals(listOf("Chat Pro", "Mail Swift"), names(activity))
    }

    @Test
    fun withoutConsentThePrivacySettingsAreOfferedAndAgreeingLoadsTheList() {
        installFour()
        val controller = open()
        val activity = controller.get()
        val empty = activity.findViewById<TextView>(R.id.tv_empty_state_rollback)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.rollback_empty_state_terms_rejected), empty.text)
        activity.findViewById<View>(R.id.tv_emty_state_btn_rollback).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GdprPrivacySettings::class.java.name, request.intent.component!!.className)

        val settings = Robolectric.buildActivity(GdprPrivacySettings::class.java, request.intent).setup().get()
        // Ticking the marketing box must store consent and set RESULT_OK for the caller.
        settings.findViewById<CheckBox>(R.id.cb_marketing_gdpr).performClick()
        assertTrue(SettingsPreferences.getMarketingConsentLevel(app))
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        // The result is delivered between pause and resume, as the platform does when an activity
        // returns, so the screen's result handling runs before its onResume.
        controller.pause()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        controller.resume()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_emty_state_btn_rollback).visibility)
        waitUntil { names(activity) == listOf("Chat Pro", "Mail Swift") }
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun aRowOpensTheDetailOfThatApp() {
        SettingsPreferences.setMarketingConsentLevel(app, true)
        installFour()
        val activity = open().get()
        waitUntil { names(activity).size == 2 }
        // The second row, Mail Swift, must open the detail for catalogue id 13 with cached set to
        // 1.
        activity.findViewById<RecyclerView>(R.id.rv_rollback).rows()[1].performClick()
        var started: android.content.Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(AppDetail::class.java.name, started!!.component!!.className)
        val appInfo = started!!.getParcelableExtra<AppInfo>("appInfo")!!
        assertEquals(13, appInfo.appId)
        assertEquals(1, appInfo.cached)
    }

    @Test
    fun anUnreachableServerLeavesTheEmptyState() {
        SettingsPreferences.setMarketingConsentLevel(app, true)
        // Port 1 on localhost refuses the connection; with consent given, the plain empty text
        // must show and the consent button stay hidden.
        app.getSharedPreferences("SettingsPreferences", 0).edit().putString("api_url", "http://localhost:1").commit()
        val activity = open().get()
        val empty = activity.findViewById<TextView>(R.id.tv_empty_state_rollback)
        waitUntil { empty.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.rollback_empty_state), empty.text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_emty_state_btn_rollback).visibility)
    }
}
