/*
 * Tests search and lists on the TV: the search screen's rows and the thread they arrive on, a
 * query overtaken by a newer one, the see-more list paging through a catalogue built by the test,
 * and market links opened on the home screen. Results are checked against what get() reads from
 * the same server. started() runs the looper until the activity under test has started another one
 * and returns that intent.
 */
package com.syleria

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import com.syleria.activities.AppDetail
import com.syleria.activities.SettingsPreferences
import com.syleria.models.AppInfo
import com.syleria.stub.StubServer
import com.syleria.tv.model.TvSeeMoreItem
import com.syleria.tv.ui.activity.TvAppsListActivity
import com.syleria.tv.ui.activity.TvMainActivity
import com.syleria.tv.ui.activity.TvSearchActivity
import com.syleria.tv.ui.fragment.TvAppsListFragment
import com.syleria.tv.ui.fragment.TvSearchFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TvSearchTest : ServerTest() {

    /**
     * Reads the id_programa values of a list response in the server's order.
     */
    private fun ids(path: String) = get(path).getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id_programa") } }

    private fun started(activity: android.app.Activity): Intent {
        var intent: Intent? = null
        waitUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }

    @Test
    fun searchShowsOneRowOfTheMatchingAppsOnlyFromThreeLettersAndACardOpensItsDetail() {
        val activity = Robolectric.buildActivity(TvSearchActivity::class.java).setup().get()
        val search = activity.supportFragmentManager.findFragmentById(R.id.tv_search_fragment) as TvSearchFragment
        val editor = search.requireView().findViewById<EditText>(R.id.lb_search_text_editor)
        editor.requestFocus()
        editor.setText("ch")
        // The sleep gives a search time to answer; with two letters nothing may have been added.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, search.resultsAdapter.size())

        val threads = mutableSetOf<Thread>()
        // Records the thread of every row insertion, so the test can require that results reach
        // the adapter only on the main thread.
        search.resultsAdapter.registerObserver(object : ObjectAdapter.DataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { threads += Thread.currentThread() }
        })
        editor.setText("chat")
        waitUntil { search.resultsAdapter.size() > 0 }
        assertEquals(setOf(Looper.getMainLooper().thread), threads)
        val row = search.resultsAdapter.get(0) as ListRow
        val cards = (0 until row.adapter.size()).map { row.adapter.get(it) as AppInfo }
        val expected = get("/search?q=chat&limit=10").getJSONObject("data").getJSONArray("results")
        assertEquals((0 until expected.length()).map { expected.getJSONObject(it).getString("nombre") }, cards.map { it.name })
        // The names are also checked as literals: the search must find exactly these two apps.
        assertEquals(listOf("Chat Pro", "Talk Rooms"), cards.map { it.name })
        assertEquals(1, search.resultsAdapter.size())

        // The row is passed as the clicked row; cards[1] is Talk Rooms.
        search.rowsSupportFragment.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(Button(activity)), cards[1], null, row)
        val intent = started(activity)
        assertEquals(AppDetail::class.java.name, intent.component!!.className)
        assertEquals("com.example.talkrooms", intent.getParcelableExtra<AppInfo>("appInfo")!!.packagename)
        val detail = Robolectric.buildActivity(AppDetail::class.java, intent).setup().get()
        // The search action on AppDetail's toolbar must lead back to TvSearchActivity.
        detail.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_search, 0)
        assertEquals(TvSearchActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
    }

    @Test
    fun aQueryTypedBeforeThePreviousAnswersShowsOnlyItsOwnRow() {
        val search = Robolectric.buildActivity(TvSearchActivity::class.java).setup().get()
            .supportFragmentManager.findFragmentById(R.id.tv_search_fragment) as TvSearchFragment
        // Two calls back to back start the chat search and then tube before either answers.
        search.onQueryTextChange("chat")
        search.onQueryTextChange("tube")
        waitUntil { search.resultsAdapter.size() > 0 }
        // Extra time for a late chat answer to arrive; it must not add a second row.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, search.resultsAdapter.size())
        val row = search.resultsAdapter.get(0) as ListRow
        assertEquals("tube", row.headerItem.name)
        val expected = get("/search?q=tube&limit=10").getJSONObject("data").getJSONArray("results")
        assertEquals((0 until expected.length()).map { expected.getJSONObject(it).getString("nombre") },
            (0 until row.adapter.size()).map { (row.adapter.get(it) as AppInfo).name })
    }

    @Test
    fun seeMoreListsTheCategoryInTheServersOrderPageByPageWithoutDuplicatesOnResume() {
        // Eighty apps in category 521; descargas is it * 7 % 80, and as 7 and 80 share no factor
        // each count from 0 to 79 occurs once, for example app 1 gets 7, app 12 gets 4 and app 80
        // gets 0, so no two apps tie on downloads.
        val apps = JSONArray((1..80).map {
            JSONObject().put("id_programa", it).put("nombre", "App").put("packagename", "com.example.many").put("version", "1")
                .put("versioncode", 1).put("descargas", it * 7 % 80).put("categoria", 521).put("fecha", "2026-01-01 00:00:00")
        })
        val file = File.createTempFile("catalogue", ".json").apply { deleteOnExit() }
        // Category 522 has no apps, for the empty-list check at the end.
        file.writeText(JSONObject().put("apps", apps).put("categories", JSONArray()
            .put(JSONObject().put("id", 521).put("nombre", "Many")).put(JSONObject().put("id", 522).put("nombre", "None"))).toString())
        // The server is restarted on this catalogue, and api_url is written again because the new
        // server's baseUrl can differ.
        server.stop()
        server = StubServer(file).start(0)
        SettingsPreferences.setGdprTracking(app, "0")
        app.getSharedPreferences("SettingsPreferences", 0).edit().putString("api_url", server.baseUrl).commit()

        val home = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val browse = home.supportFragmentManager.findFragmentById(R.id.tv_main_fragment) as BrowseSupportFragment
        // Five rows: the two fixed rows, Many, None and manage apps; row 2 is Many.
        waitUntil { browse.adapter?.size() == 5 && (browse.adapter.get(2) as ListRow).adapter.size() > 0 }
        val row = (browse.adapter.get(2) as ListRow).adapter
        // The last card of a category row is its see-more card, which opens TvAppsListActivity for
        // that category.
        browse.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(Button(home)), row.get(row.size() - 1) as TvSeeMoreItem, null, null)
        val intent = started(home)
        assertEquals(TvAppsListActivity::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildActivity(TvAppsListActivity::class.java, intent).setup()
        // Pause and resume before anything is checked, so a reload on resume would show up as
        // duplicates in the list.
        controller.pause().resume()
        val list = controller.get().supportFragmentManager.findFragmentById(R.id.tv_apps_list_fragment) as TvAppsListFragment
        fun shown() = (0 until list.adapter.size()).map { (list.adapter.get(it) as AppInfo).appId }
        // The first page holds 75 apps, in the same order as the server's limit=75 list.
        waitUntil { list.adapter.size() >= 75 && !list.loading }
        assertEquals("Many", list.title)
        assertEquals(ids("/categories/521/apps?limit=75"), shown())

        // Selecting position 72, near the end of the loaded page, makes the fragment fetch more;
        // the list must then match limit=100, which covers all 80 apps.
        list.setSelectedPosition(72)
        waitUntil { list.adapter.size() > 75 && !list.loading }
        assertEquals(ids("/categories/521/apps?limit=100"), shown())

        // An empty category must show the no_data_available alert.
        Robolectric.buildActivity(TvAppsListActivity::class.java, Intent().putExtra("categoryId", 522)).setup()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.no_data_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun aLinkToAKnownPackageOpensItsDetailAndAnUnknownOneSaysItIsNotFound() {
        SettingsPreferences.setGdprTracking(app, "0")
        // Each call opens the home screen on a market details link for pkg.
        fun open(pkg: String) = Robolectric.buildActivity(TvMainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))).setup().get()

        val intent = started(open("com.example.chat"))
        assertEquals(AppDetail::class.java.name, intent.component!!.className)
        // com.example.chat resolves to app id 12 on the server.
        assertEquals(12, intent.getParcelableExtra<AppInfo>("appInfo")!!.appId)

        // An unknown package must show the msg_app_not_found alert instead of opening a detail.
        open("com.example.unknown")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message == app.getString(R.string.msg_app_not_found) } == true }
    }
}
