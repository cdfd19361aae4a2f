/*
 * Checks the TV home screen against the test server: the rows it builds from the server's
 * categories and apps plus the count of stored updates, a click on a partly loaded card, a late
 * feature image, the tracking consent dialog and the NPG stable-version loader. Each test opens
 * TvMainActivity through openHome or Robolectric directly. It then uses waitUntil to run the main
 * looper until background loading has landed, and compares what is shown with what get() reads
 * from the same server.
 */
package com.syleria

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.widget.Button
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import com.syleria.activities.AppDetail
import com.syleria.models.AppInfo
import com.syleria.models.Update
import com.syleria.tv.NpgStableAppsLoader
import com.syleria.tv.model.TvManageAppsItem
import com.syleria.tv.ui.activity.TvMainActivity
import com.syleria.util.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class TvHomeTest : ServerTest() {

    /**
     * Builds TvMainActivity through setup(), then waits until the browse adapter has rows and its
     * last row, the manage-apps row as the first test's headers show, holds five items; the tests
     * treat that as the point where the home rows have loaded.
     */
    private fun openHome(): Pair<TvMainActivity, BrowseSupportFragment> {
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val home = activity.supportFragmentManager.findFragmentById(R.id.tv_main_fragment) as BrowseSupportFragment
        waitUntil { home.adapter?.let { it.size() > 0 && (it.get(it.size() - 1) as ListRow).adapter.size() == 5 } == true }
        return activity to home
    }

    /**
     * Keeps only the AppInfo cards of a row, so a trailing card of another type, such as the
     * see-more card, is dropped before the names are compared.
     */
    private fun names(row: ListRow) = (0 until row.adapter.size()).map { row.adapter.get(it) }
        .filterIsInstance<AppInfo>().map { it.name }

    @Test
    fun homeShowsTheServersCategoriesAndAppsAndCountsTheStoredUpdates() {
        // Two stored updates, so the manage row's header and its updates item are both expected to
        // end in " (2)".
        val db = DatabaseHelper.getInstance(app)
        db.open()
        db.insertUpdate(Update("com.example.chat", "21", "2.1", 1000))
        db.insertUpdate(Update("com.example.filebox", "50", "5.0", 1000))
        db.close()

        val rows = openHome().second.adapter
        val headers = (0 until rows.size()).map { (rows.get(it) as ListRow).headerItem.name }
        val categories = get("/categories").getJSONArray("data")
        // Expected headers: the two fixed rows, then every server category by its nombre in the
        // server's order, then manage apps with the update count.
        assertEquals(listOf(app.getString(R.string.the_latest_title), app.getString(R.string.top_downloads_title)) +
            (0 until categories.length()).map { categories.getJSONObject(it).getString("nombre") } +
            (app.getString(R.string.manage_apps) + " (2)"), headers)
        val recent = get("/apps/recent?limit=15").getJSONArray("data")
        assertEquals((0 until recent.length()).map { recent.getJSONObject(it).getString("nombre") }, names(rows.get(0) as ListRow))
        // Row 4 is the third category row after the two fixed rows; it must hold category 523's
        // apps, asked with the same limit of 15.
        val games = get("/categories/523/apps?limit=15").getJSONArray("data")
        assertEquals((0 until games.length()).map { games.getJSONObject(it).getString("nombre") }, names(rows.get(4) as ListRow))
        val manage = rows.get(rows.size() - 1) as ListRow
        assertEquals(app.getString(R.string.updates) + " (2)", (manage.adapter.get(0) as TvManageAppsItem).name)
    }

    @Test
    fun clickingACardNotYetLoadedFetchesTheAppBeforeOpeningItsDetail() {
        val (activity, home) = openHome()
        // The first card of the top downloads row comes from a list response and has cached 0; the
        // click must load the full app first, so the AppDetail it opens carries cached 1.
        val card = ((home.adapter.get(1) as ListRow).adapter.get(0)) as AppInfo
        assertEquals(0, card.cached)
        val listener: OnItemViewClickedListener = home.onItemViewClickedListener
        // A plain Button is enough as the view holder's view, since the item is passed directly.
        listener.onItemClicked(Presenter.ViewHolder(Button(activity)), card, null, null)
        var started: Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        assertEquals(AppDetail::class.java.name, started!!.component!!.className)
        val opened = started!!.getParcelableExtra<AppInfo>("appInfo")!!
        assertEquals(card.appId, opened.appId)
        assertEquals(1, opened.cached)
    }

    @Test
    fun aFeatureImageArrivingAfterTheNextSelectionLeavesThatSelectionsBackground() {
        val (activity, home) = openHome()
        val row = (home.adapter.get(0) as ListRow).adapter
        val background = BackgroundManager.getInstance(activity)
        // The first selection of the first card loads its feature image in the background;
        // whatever drawable lands first is kept as that card's image.
        home.onItemViewSelectedListener.onItemSelected(null, row.get(0), null, null)
        waitUntil { background.drawable != null }
        val feature = background.drawable
        // Selected again, then the see-more card at once: the image comes after the default.
        home.onItemViewSelectedListener.onItemSelected(null, row.get(0), null, null)
        // Selecting the see-more card sets the default background at once, while the image asked
        // for by the reselection is still on its way.
        home.onItemViewSelectedListener.onItemSelected(null, row.get(row.size() - 1), null, null)
        val default = background.drawable
        assertNotSame(feature, default)
        // The sleep lets the late feature image arrive and be posted; after idling, the background
        // must still be the default rather than the card's image.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(default, background.drawable)
    }

    @Test
    fun theTrackingConsentIsAskedUntilAnsweredAndThenAllowsTracking() {
        // After setup the consent dialog is showing and canTrack is false until the positive
        // button answers it.
        val controller = Robolectric.buildActivity(TvMainActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertTrue(!UptodownApp.canTrack())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UptodownApp.canTrack())
        ShadowAlertDialog.reset()
        // Once answered, a pause and resume must not ask again; the reset clears the earlier
        // dialog, so any new one would be seen as the latest.
        controller.pause().resume()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun npgLoaderStoresOnlyThisDevicesStableVersionsAndSkipsWithin26Hours() {
        // These Build values are the device identity under which isNpgDevice answers true.
        ShadowBuild.setManufacturer("NPG")
        ShadowBuild.setBrand("npg")
        ShadowBuild.setModel("Stick Pro")
        ShadowBuild.setHardware("rockchip")
        assertTrue(UptodownApp.isNpgDevice(app))
        val db = DatabaseHelper.getInstance(app)
        // Held open while reading, so the loader closing the helper can't close it under the query.
        fun <T> read(query: () -> T): T { db.open(); try { return query() } finally { db.close() } }
        // Package names stored under deviceId "2", the id the rows for this device are expected
        // under.
        fun stored() = read { db.readableDatabase.rawQuery("SELECT packagename FROM npg_stable_versions WHERE deviceId = ?", arrayOf("2"))
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() } }
        fun total() = read { db.readableDatabase.rawQuery("SELECT COUNT(*) FROM npg_stable_versions", null).use { it.moveToFirst(); it.getInt(0) } }

        // loadData works in the background, so the test waits until at least three rows exist,
        // then checks there are exactly three and that they are this device's.
        NpgStableAppsLoader(app).loadData()
        waitUntil { total() >= 3 }
        assertEquals(listOf("com.example.chat", "com.example.blockpuzzle", "com.example.filebox").sorted(), stored().sorted())
        assertEquals(3, total())

        // With the table emptied, a second load right after the first falls inside the 26-hour
        // window and must store nothing; the sleep gives a load that did run time to write.
        read { db.writableDatabase.delete("npg_stable_versions", null, null) }
        NpgStableAppsLoader(app).loadData()
        Thread.sleep(1500)
        assertEquals(0, total())
    }
}
