/*
 * Tests that push messages delivered as broadcasts become notifications, are dropped when
 * notifications are off, and can clear stored updates and downloaded files. push builds the
 * broadcast with the app's package as category and the given string extras. Each test then polls
 * or idles until the receiver's work shows.
 */
package com.syleria

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.syleria.activities.SettingsPreferences
import com.syleria.models.Update
import com.syleria.util.DatabaseHelper
import com.syleria.util.PathUtils
import com.syleria.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushTest : ServerTest() {
    /**
     * A getter, so each read takes a fresh shadow of the notification manager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** A push as the push service delivers it. */
    private fun push(vararg extras: Pair<String, String>) {
        // The package category addresses the broadcast to this app, as push broadcasts are
        // addressed.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.packageName)
        for ((key, value) in extras) intent.putExtra(key, value)
        app.sendBroadcast(intent)
    }

    /**
     * The title, message, url and icon url extras must become the notification's title, text,
     * content-intent data and a large icon fetched from the test server.
     */
    @Test
    fun aPushShowsItsMessageWithItsIconAndOpensItsUrl() {
        push("gcm_titulo" to "News", "gcm_msg" to "Chat Pro 2.1 is out", "gcm_url" to "${server.baseUrl}/app/12",
            "gcm_url_icon" to "${server.baseUrl}/files/icon_12.png")
        waitUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Chat Pro 2.1 is out", notification.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(notification.getLargeIcon())
        assertEquals("${server.baseUrl}/app/12", shadowOf(notification.contentIntent).savedIntent.dataString)
    }

    @Test
    fun withNotificationsOffNothingShowsAndTheTitleDefaultsToTheAppName() {
        SettingsPreferences.setReceiveNotifications(app, false)
        push("gcm_msg" to "Hidden")
        // With nothing to wait for, the main looper is idled 25 times with 20 ms pauses, about
        // half a second, before checking that nothing appeared.
        repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(notifications.allNotifications.isEmpty())
        SettingsPreferences.setReceiveNotifications(app, true)
        push("gcm_msg" to "Shown")
        waitUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("Shown", notification.extras.getString(Notification.EXTRA_TEXT))
        // A push without gcm_titulo falls back to the app name as title.
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
    }

    /**
     * One stored update and one downloaded apk exist first; the delete push must remove the file,
     * empty the updates table and leave no downloaded files.
     */
    @Test
    fun aDeletePushRemovesTheStoredUpdatesAndTheDownloadedFiles() {
        val db = DatabaseHelper.getInstance(app)
        db.open()
        db.insertUpdate(Update("com.example.chat", "21", "2.1", 1))
        db.close()
        val file = File(PathUtils().getPathDownloads(app), "com.example.filebox50.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        // A push's values arrive as strings.
        push("gcm_delete_updates" to "1", "gcm_delete_downloads" to "1")
        waitUntil { !file.exists() }
        db.open()
        assertTrue(db.updates.isEmpty())
        db.close()
        assertTrue(Utils.getDownloadedFiles(app).isEmpty())
    }
}
