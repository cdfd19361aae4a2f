/*
 * Drives the app-detail screen under Robolectric and checks that each section shows what the
 * server answers for the app. The top-level helpers are also used by the other test classes in
 * this package: they open the screen and wait for it, read a view's text, collect every text with
 * one id across a view tree, and pull one field out of a JSON array. A test opens AppDetail in one
 * of two ways: with only an "idPrograma" extra, or with the intent a home card starts, which
 * carries an AppInfo under "appInfo". It then polls until the screen's loading has finished before
 * asserting. Expected values are fetched with get from the matching server paths, not written into
 * the test.
 */
package com.syleria

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import com.syleria.activities.AppDetail
import com.syleria.models.App
import com.syleria.models.AppInfo
import com.syleria.models.Update
import com.syleria.tv.ui.activity.TvMainActivity
import com.syleria.tv.ui.activity.TvSearchActivity
import com.syleria.util.DatabaseHelper
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Opens AppDetail with the intent and waits for its loading chain to end with the reviews. */
fun openDetail(intent: Intent): ActivityController<AppDetail> = Robolectric.buildActivity(AppDetail::class.java, intent).setup().also { c ->
    waitUntil { c.get().findViewById<ViewGroup>(R.id.ll_contenedor_opiniones_lista).let { it.childCount > 0 || it.visibility == View.GONE } }
}

/**
 * This is the route that uses the id alone: the intent carries only the "idPrograma" extra, with
 * no AppInfo under "appInfo" as a home card's intent has.
 */
fun detailOf(id: Int) = openDetail(Intent(RuntimeEnvironment.getApplication(), AppDetail::class.java).putExtra("idPrograma", id))

/**
 * An id missing from the layout makes this throw instead of returning a value, so a wrong id fails
 * the test at once.
 */
fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/**
 * Walks the tree depth first and returns the text of every view with the id, in child order, so
 * repeated cards or review rows give one entry each; a matched view is not searched further, and
 * one that is not a TextView throws ClassCastException. For example, two review rows that each
 * hold tv_title_opinion give two titles, first row first.
 */
fun texts(group: View, id: Int): List<String> = if (group.id == id) listOf((group as TextView).text.toString())
    else if (group is ViewGroup) (0 until group.childCount).flatMap { texts(group.getChildAt(it), id) } else emptyList()

/**
 * Returns the string under key for each object, in array order; a missing key or a non-object
 * entry makes getJSONObject or getString throw JSONException.
 */
fun JSONArray.strings(key: String) = (0 until length()).map { getJSONObject(it).getString(key) }

@RunWith(RobolectricTestRunner::class)
class AppDetailTest : ServerTest() {

    /**
     * Actions are fired on this menu by item id through performIdentifierAction, without any view
     * being tapped.
     */
    private fun menu(a: AppDetail) = a.findViewById<Toolbar>(R.id.toolbar).menu

    /**
     * Gets the intent that a card of the real TV home starts: it builds the home, clicks a card
     * through the browse fragment's listener and captures the activity that the click starts.
     */
    private fun fromHomeCard(): Intent {
        val home = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val browse = home.supportFragmentManager.findFragmentById(R.id.tv_main_fragment) as BrowseSupportFragment
        // Row 1 is used rather than row 0, so the adapter must hold at least two rows, and that
        // row's own adapter at least one card, before the click; both fill asynchronously.
        waitUntil { browse.adapter?.let { it.size() > 1 && (it.get(1) as ListRow).adapter.size() > 0 } == true }
        // The item passed is the first card of row 1; the view holder wraps a plain Button, and
        // both row arguments are null.
        browse.onItemViewClickedListener.onItemClicked(Presenter.ViewHolder(Button(home)), (browse.adapter.get(1) as ListRow).adapter.get(0), null, null)
        var started: Intent? = null
        // nextStartedActivity removes the intent from the shadow's queue, so it is kept in started
        // the moment it turns non-null; polling again would lose it.
        waitUntil { shadowOf(home).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    @Test
    fun aHomeCardOpensTheDetailShowingTheServersDataOfThatAppAndNoAds() {
        // Going through the home makes the detail open with exactly the intent the app builds,
        // AppInfo extra included.
        val intent = fromHomeCard()
        val id = intent.getParcelableExtra<AppInfo>("appInfo")!!.appId
        val a = openDetail(intent).get()
        // Every expected value below comes from a get on the app's own paths, so the test follows
        // the server data rather than fixed strings.
        val stub = get("/apps/$id").getJSONObject("data")
        assertEquals(stub.getString("nombre"), a.text(R.id.tv_nombre_app_detail))
        assertEquals(stub.getString("version"), a.text(R.id.tv_version_app_detail))
        assertEquals(stub.getString("autor"), a.text(R.id.tv_autor_app_detail))
        assertEquals(stub.getString("descripcioncorta"), a.text(R.id.tv_desc_corta_app_detail))
        // The screen must show valoracion divided by 10.0 and printed with Double.toString, so 43
        // must read "4.3" and 40 must read "4.0".
        assertEquals((stub.getInt("valoracion") / 10.0).toString(), a.text(R.id.tv_valoration_value_app_detail_main_info))
        // Only screenshots whose tipo is "0" are expected as children of the gallery strip;
        // entries with any other tipo must add none.
        val shots = get("/apps/$id/screenshots").getJSONArray("data").strings("tipo").count { it == "0" }
        assertEquals(shots, a.findViewById<ViewGroup>(R.id.ll_gallery).childCount)
        val similars = a.findViewById<View>(R.id.ll_similars)
        assertEquals(get("/apps/$id/similar").getJSONArray("data").strings("nombre"), texts(similars, R.id.tv_titulo_card))
        val reviews = a.findViewById<View>(R.id.ll_contenedor_opiniones_lista)
        assertEquals(get("/apps/$id/reviews?limit=3").getJSONArray("data").strings("titulo"), texts(reviews, R.id.tv_title_opinion))
        // The bars are compared by their layout widths only: if there are more five-star than
        // one-star votes, the five-star bar must be wider, and with equal or fewer five-star votes
        // it must not be wider.
        val bars = listOf(R.id.star5_graphical_value_app_detail, R.id.star1_graphical_value_app_detail).map { a.findViewById<View>(it).layoutParams.width }
        assertEquals(stub.getInt("valoraciones5") > stub.getInt("valoraciones1"), bars[0] > bars[1])
        // Both ad containers must be GONE, not merely INVISIBLE, for a detail opened from a home
        // card.
        for (ad in listOf(R.id.rl_container_native_ad_startapp, R.id.ll_container_adex_banner))
            assertEquals(View.GONE, a.findViewById<View>(ad).visibility)
    }

    @Test
    fun aScrollLeavesTheRatingValueOfAnUnratedAppHidden() {
        // App 14 is the unrated case; after a scroll the prompt to rate is visible, while the
        // value stays INVISIBLE, which keeps its space in the layout.
        val a = detailOf(14).get()
        // A 10-pixel scroll is enough to run whatever the screen does on scroll; the value must
        // still be hidden afterwards.
        a.findViewById<NestedScrollView>(R.id.nested_scroll_view).scrollTo(0, 10)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_rate_app_detail_main_info).visibility)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.tv_valoration_value_app_detail_main_info).visibility)
    }

    @Test
    fun anUnknownAppShowsTheErrorLayout() {
        // Built without openDetail, whose wait needs the reviews container to get children or be
        // hidden, which this case does not promise; id 999 is the unknown app.
        val a = Robolectric.buildActivity(AppDetail::class.java, Intent(app, AppDetail::class.java).putExtra("idPrograma", 999)).setup().get()
        // The error layout appears only after the failed load, so it is polled for instead of
        // asserted at once.
        waitUntil { a.findViewById<View>(R.id.rl_error_app_detail).visibility == View.VISIBLE }
    }

    @Test
    fun aSimilarCardOpensItsDetailAndAnArticleItsPage() {
        val a = detailOf(12).get()
        // The first similar card must start AppDetail again, with an AppInfo whose appId equals
        // the id_programa of the first entry in the similar list.
        a.findViewById<ViewGroup>(R.id.ll_similars).getChildAt(0).performClick()
        val similar = shadowOf(a).nextStartedActivity
        assertEquals(AppDetail::class.java.name, similar.component!!.className)
        assertEquals(get("/apps/12/similar").getJSONArray("data").getJSONObject(0).getInt("id_programa"), similar.getParcelableExtra<AppInfo>("appInfo")!!.appId)
        // The test expects the first post at child index 1 of the articles container, not 0.
        a.findViewById<ViewGroup>(R.id.ll_articles_app_detail).getChildAt(1).performClick()
        val article = shadowOf(a).nextStartedActivity
        // An article leaves the app: it starts an ACTION_VIEW intent whose data string is the
        // post's url.
        assertEquals(Intent.ACTION_VIEW, article.action)
        assertEquals(get("/apps/12/posts").getJSONArray("data").getJSONObject(0).getString("url"), article.dataString)
    }

    @Test
    fun shareSendsTheAppsUrlSearchOpensTheTvSearchAndMenuShowsTheOverflow() {
        val a = detailOf(21).get()
        // Share starts a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT; its
        // EXTRA_TEXT must equal url_ficha of app 21.
        menu(a).performIdentifierAction(R.id.action_share, 0)
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(get("/apps/21").getJSONObject("data").getString("url_ficha"), send.getStringExtra(Intent.EXTRA_TEXT))
        menu(a).performIdentifierAction(R.id.action_search, 0)
        assertEquals(TvSearchActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // onKeyDown must report the MENU key as handled; the overflow opens only later, so it is
        // polled for.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))
        waitUntil { a.findViewById<Toolbar>(R.id.toolbar).isOverflowMenuShowing }
    }

    @Test
    fun excludeStoresTheFlagAndDropsTheUpdateAndIncludeClearsIt() {
        // Seeds the shared database before the screen opens: an app row and a pending update, both
        // for the package that app 21 uses in this test; every access opens and then closes the
        // helper.
        val db = DatabaseHelper.getInstance(app)
        db.open()
        db.updateApp(App().apply { packagename = "com.example.filebox"; name = "File Box" })
        db.insertUpdate(Update("com.example.filebox", "60", "6.0", 1000))
        db.close()
        val a = detailOf(21).get()
        val item = menu(a).findItem(R.id.action_exclude)
        assertEquals(a.getString(R.string.exclude), item.title)
        // Reads the exclude column again on each call, opening and closing the helper around it,
        // so the value comes from storage and not from the screen.
        fun excluded() = db.run { open(); getApp("com.example.filebox").exclude.also { close() } }
        // The first toggle must store 1, change the title to include and delete the pending
        // update; the second must store 0 and change the title back.
        menu(a).performIdentifierAction(R.id.action_exclude, 0)
        assertEquals(1, excluded())
        assertEquals(a.getString(R.string.include), item.title)
        assertNull(db.run { open(); getUpdate("com.example.filebox").also { close() } })
        menu(a).performIdentifierAction(R.id.action_exclude, 0)
        assertEquals(0, excluded())
        assertEquals(a.getString(R.string.exclude), item.title)
    }

    @Test
    fun backReturnsTheCachedAppAndAConfigurationChangeRebuildsTheViews() {
        val c = detailOf(13)
        val a = c.get()
        val oldName = a.findViewById<View>(R.id.tv_nombre_app_detail)
        // After the landscape change, assertSame shows the activity instance was kept, while the
        // name view is a new object, so the screen rebuilt its own views; the similars must then
        // be loaded into the new views again.
        c.configurationChange(Configuration(a.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertSame(a, c.get())
        waitUntil { a.findViewById<ViewGroup>(R.id.ll_similars).childCount > 0 }
        assertTrue(oldName !== a.findViewById<View>(R.id.tv_nombre_app_detail))
        assertEquals("Mail Swift", a.text(R.id.tv_nombre_app_detail))
        // Back must finish with RESULT_OK and an "AppCached" AppInfo that holds the name and the
        // one review loaded, with appDataComplete set to true.
        a.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val back = shadowOf(a).resultIntent
        assertEquals("Mail Swift", back.getParcelableExtra<AppInfo>("AppCached")!!.name)
        assertEquals(1, back.getParcelableExtra<AppInfo>("AppCached")!!.reviews.size)
        assertTrue(back.getBooleanExtra("appDataComplete", false))
    }
}
