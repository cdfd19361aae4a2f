/*
 * Tests for the settings screen and the screens it opens: suggestions, privacy pages and the debug
 * console. The helpers reach the PreferenceFragment in android.R.id.content and click preferences
 * by key, or pick an item in a list preference's dialog. The test server records the configs and
 * suggestions the app sends so the tests can read them back.
 */
package com.syleria

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.syleria.activities.PrivacyPolicy
import com.syleria.activities.SettingsPreferences
import com.syleria.activities.Suggestions
import com.syleria.activities.debug.Console
import com.syleria.models.Download
import com.syleria.util.DatabaseHelper
import com.syleria.util.PathUtils
import com.syleria.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsTest : ServerTest() {

    /**
     * A null intent opens the screen as a plain launch; a restart intent can be passed to check
     * the relaunched screen.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(SettingsPreferences::class.java, intent).setup().get()

    private fun SettingsPreferences.fragment() = fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment

    private fun SettingsPreferences.pref(key: String): Preference? = fragment().findPreference(key)

    private fun SettingsPreferences.click(key: String) = pref(key)!!.performClick(fragment().preferenceScreen)

    /** Picks an item of a list setting's dialog and closes the dialog. */
    private fun SettingsPreferences.choose(key: String, item: Int) {
        click(key)
        // clickOnItem picks the entry; dismissing the dialog and idling the looper lets the
        // choice's follow-up work run before the caller's checks.
        ShadowAlertDialog.getLatestAlertDialog().apply { shadowOf(this).clickOnItem(item); dismiss() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun SettingsPreferences.started() = shadowOf(this).nextStartedActivity.component!!.className

    /**
     * only_wifi starts true and one click turns it off; suggestion and privacy_policy open their
     * screens. Closing through home and finish must send one config with only_wifi false. After a
     * second open and close with no change, the server must still hold that one config with the
     * same config_id.
     */
    @Test
    fun aSettingChangedOnTheScreenIsReadBackAndSentToTheServerWhenTheScreenCloses() {
        val activity = open()
        assertTrue(SettingsPreferences.isOnlyWifi(app))
        activity.click("only_wifi")
        assertFalse(SettingsPreferences.isOnlyWifi(app))
        activity.click("suggestion")
        assertEquals(Suggestions::class.java.name, activity.started())
        activity.click("privacy_policy")
        assertEquals(PrivacyPolicy::class.java.name, activity.started())
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        activity.finish() // what back runs on a device; Robolectric's back only marks the activity finished
        waitUntil { server.configs.isNotEmpty() }
        val config = server.configs.values.single()
        assertFalse(config.getJSONObject("settings").getBoolean("only_wifi"))

        open().finish()
        // Nothing signals a send here, so the test waits half a second before checking that no new
        // config arrived.
        Thread.sleep(500)
        assertEquals(config.getString("config_id"), server.configs.values.single().getString("config_id"))
    }

    @Test
    fun choosingALanguageAppliesItWipesTheDownloadsRestartsAndReturns1003() {
        val db = DatabaseHelper.getInstance(app)
        db.open()
        db.insertDownload(Download().apply { fileName = "com.example.chat_21.apk"; packageName = "com.example.chat" })
        db.close()
        val activity = open()
        activity.choose("Language", 1)

        assertEquals(1003, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals("es", SettingsPreferences.getLanguage(app))
        db.open()
        assertNull(db.getDownload("com.example.chat"))
        db.close()
        val restarted = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsPreferences::class.java.name, restarted.component!!.className)
        assertEquals("es", open(restarted).resources.configuration.locales[0].language)
    }

    @Test
    fun notificationsOffDisableTheFrequencyAndTheDownloadPathListsTheStorageWithItsFreeSpace() {
        val activity = open()
        assertTrue(activity.pref("notifications_frecuency")!!.isEnabled)
        activity.click("recibir_notificaciones")
        assertFalse(SettingsPreferences.isReceiveNotifications(app))
        assertFalse(activity.pref("notifications_frecuency")!!.isEnabled)

        val path = activity.pref("download_path") as ListPreference
        // The only entry is internal storage: the external storage dir joined with the app folder
        // name, labelled with its free space formatted by Utils.formatSize.
        val internal = Environment.getExternalStorageDirectory().path + PathUtils().getAppFolderName(app)
        assertEquals(listOf(internal), path.entryValues.map { it.toString() })
        assertEquals(listOf(app.getString(R.string.internal_memory_free, Utils.formatSize(File(internal).freeSpace))), path.entries.map { it.toString() })
        activity.choose("download_path", 0)
        assertEquals(internal, SettingsPreferences.getDownloadPath(app))
        assertEquals(app.getString(R.string.internal_memory), path.summary)
    }

    @Test
    fun fiveTapsOnTheVersionTurnOnDebugModeWhichShowsTheConsole() {
        // debugCounter is static, so it is reset here and again at the end to keep other tests
        // from starting mid-count.
        Utils.debugCounter = 0
        val activity = open()
        assertNull(activity.pref("consola"))
        val version = activity.pref("version")!!
        // Before debug mode the summary is name, version and code; five clicks turn debug mode on
        // and add an id to it, and the console preference then opens Console.
        assertEquals("Syleria 1.0 (1)", version.summary)
        repeat(5) { activity.click("version") }
        assertTrue(Utils.isDebugMode)
        assertTrue(version.summary.startsWith("Syleria 1.0 (1) id:"))
        activity.click("version")
        activity.click("consola")
        assertEquals(Console::class.java.name, activity.started())
        Utils.debugCounter = 0
    }

    /**
     * An empty subject gives error 1, and a subject alone gives error 2; neither reaches the
     * server. With both filled, the server must get titulo and descripcion, the screen must show
     * error 3's text, and after a second of looper time it must be finishing.
     */
    @Test
    fun aSuggestionNeedsBothFieldsAndAFilledOneReachesTheServer() {
        val activity = Robolectric.buildActivity(Suggestions::class.java).setup().get()
        val send = activity.findViewById<View>(R.id.btn_send)
        send.performClick()
        assertEquals(app.getString(R.string.suggestions_error_1), ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.edt_subject).setText("Dark theme")
        send.performClick()
        assertEquals(app.getString(R.string.suggestions_error_2), ShadowToast.getTextOfLatestToast())
        assertTrue(server.suggestions.isEmpty())

        activity.findViewById<EditText>(R.id.edt_suggestion).setText("Please add one")
        send.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.suggestions_error_3) }
        val sent = server.suggestions.single()
        assertEquals("Dark theme" to "Please add one", sent.getString("titulo") to sent.getString("descripcion"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun thePrivacyScreenShowsThePolicyOrTheTermsOrTheDmcaPage() {
        // Passes the named extra as true, or none, and returns the page title with the last url
        // loaded into the web view.
        fun page(extra: String?) = Robolectric.buildActivity(PrivacyPolicy::class.java, Intent().apply { extra?.let { putExtra(it, true) } })
            .setup().get().let {
                it.findViewById<TextView>(R.id.tv_title_privacy_policy).text.toString() to
                    shadowOf(it.findViewById<WebView>(R.id.wv_privacy_policy)).lastLoadedUrl
            }
        assertEquals(app.getString(R.string.privacy_policy) to "https://en.appstore.example/aboutus/privacy", page(null))
        assertEquals(app.getString(R.string.tos_title) to "https://en.appstore.example/aboutus/services", page("tos"))
        assertEquals(app.getString(R.string.dmca_title) to "https://en.appstore.example/dmca", page("dmca"))
    }

    /**
     * With GDPR tracking set to "1", the console's tracking run must log both the request and a
     * 200 answer. The clear button must then empty the log.
     */
    @Test
    fun theConsolesTrackingRunWritesTheRequestAndTheAnswerToTheLog() {
        SettingsPreferences.setGdprTracking(app, "1")
        val activity = Robolectric.buildActivity(Console::class.java).setup().get()
        val log = activity.findViewById<TextView>(R.id.console_detalles_tv)
        activity.findViewById<View>(R.id.console_execute_tracking_bt).performClick()
        waitUntil { log.text.contains("/tracking -> 200") }
        assertTrue(log.text.contains("/tracking <- {"))
        activity.findViewById<View>(R.id.console_clear_bt).performClick()
        assertEquals("", log.text.toString())
    }
}
