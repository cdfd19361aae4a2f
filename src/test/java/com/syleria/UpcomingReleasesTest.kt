/*
 * Drives the upcoming-releases screen under Robolectric against the server that ServerTest
 * provides, and checks what the list shows against what the server's /releases and
 * /preregistrations answer. Each test sets controller, through open or by building the activity
 * itself, before any view getter is read, because every getter goes through it. When a test needs
 * a session, it saves one with signIn before open, or after open followed by a pause and resume,
 * so that the screen's next load uses it. Rows are matched by their name text, and a pre-register
 * button is looked up inside the row with that name.
 */
package com.syleria

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.syleria.activities.LoginActivity
import com.syleria.activities.ReleasesViewModel
import com.syleria.activities.SettingsPreferences
import com.syleria.activities.UpcomingReleasesActivity
import com.syleria.models.User
import com.syleria.util.ApiClient
import com.syleria.util.ReleasesUiState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class UpcomingReleasesTest : ServerTest() {
    private lateinit var controller: ActivityController<UpcomingReleasesActivity>
    /**
     * These are getters, not stored values, so they always read the activity that controller
     * currently holds, and they fail if read before controller is set.
     */
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<RecyclerView>(R.id.recycler_view)
    private val tabs get() = activity.findViewById<TabLayout>(R.id.tab_layout)

    /** Signs in as the app's login screen does; the token. */
    private fun signIn(): String {
        // The !! fails the test straight away if the login answer has no JSON body; the "data"
        // object becomes the User whose token later calls pass.
        val user = User.fromJSONObject(JSONObject(ApiClient(app).login("ana", "ana-pass").json!!).getJSONObject("data"))
        User.UserStore.save(app, user)
        return user.token
    }

    private fun open(rows: Int) {
        // setup() creates, starts and resumes the activity, but the list fills later, so the wait
        // holds until exactly rows names are shown (4 for the first tab in these tests).
        controller = Robolectric.buildActivity(UpcomingReleasesActivity::class.java).setup()
        waitUntil { names().size == rows }
    }

    private fun names() = list.rows().map { it.findViewById<TextView>(R.id.tv_name_release).text.toString() }

    /**
     * first throws if no row shows that name, which fails the test rather than clicking the wrong
     * row.
     */
    private fun button(name: String) =
        list.rows().first { it.findViewById<TextView>(R.id.tv_name_release).text == name }.findViewById<TextView>(R.id.tv_pre_register_release)

    /**
     * Names in the order the server lists them for the query; an empty query gives the default
     * order that the first tab is compared with.
     */
    private fun upcoming(query: String) = get("/releases?$query").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("nombre") } }

    @Test
    fun bothTabsShowTheServersLists() {
        // The pre-registration is made before the screen opens, so the very first load must
        // already mark Sky Farm and list it alone on the second tab.
        ApiClient(app).addPreRegister(signIn(), "com.example.skyfarm")
        open(4)
        assertEquals(upcoming(""), names())
        assertEquals(app.getString(R.string.pre_registered), button("Sky Farm").text)
        assertEquals(app.getString(R.string.title_pre_register), button("Beat Maker").text)
        tabs.getTabAt(1)!!.select()
        assertEquals(listOf("Sky Farm"), names())
    }

    @Test
    fun aFirstLoadThatFailsTakesTheLoadingOverlayAway() {
        // commit() writes synchronously, so the activity reads this address when it is created;
        // the test passes only if the overlay goes once the load to it fails.
        app.getSharedPreferences("SettingsPreferences", 0).edit().putString("api_url", "http://localhost:1").commit()
        controller = Robolectric.buildActivity(UpcomingReleasesActivity::class.java).setup()
        waitUntil { activity.findViewById<View>(R.id.loading_view).visibility == View.GONE }
    }

    @Test
    fun sortingByNameLoadsTheListInThatOrder() {
        open(4)
        activity.findViewById<View>(R.id.sort_layout).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The item with id 0 is chosen by calling the popup's listener directly; the label check
        // below ties that id to the name sort.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(0))
        waitUntil { names() == upcoming("order=name") }
        assertEquals(app.getString(R.string.sort_by_name), activity.findViewById<TextView>(R.id.sort_value).text)
    }

    @Test
    fun preRegisteringAddsTheAppOnTheServerAndToTheUsersTab() {
        val token = signIn()
        open(4)
        button("Walkie Talk").performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.confirm_button).performClick()
        // The server is checked only after the button changes, and index 0 works because this user
        // had no pre-registration before.
        waitUntil { button("Walkie Talk").text == app.getString(R.string.pre_registered) }
        assertEquals("com.example.walkietalk", get("/preregistrations?token=$token").getJSONArray("data").getJSONObject(0).getString("packagename"))
        tabs.getTabAt(1)!!.select()
        assertEquals(listOf("Walkie Talk"), names())
    }

    @Test
    fun signingInFromTheUsersTabShowsTheirPreRegistrations() {
        open(4)
        tabs.getTabAt(1)!!.select()
        activity.findViewById<View>(R.id.login_button).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // LoginActivity is never run; the session and a pre-registration are made directly, and
        // the pause and resume bring in the reload that must show them.
        ApiClient(app).addPreRegister(signIn(), "com.example.skyfarm")
        controller.pause().resume()
        waitUntil { names() == listOf("Sky Farm") }
    }

    @Test
    fun withoutASessionTheLoginShowsAndASignInLoadsTheUsersList() {
        open(4)
        tabs.getTabAt(1)!!.select()
        // A reload, as on every return to the screen, keeps the login in place of the list.
        fun assertLoginInPlaceOfTheList() {
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.login_button).visibility)
            assertEquals(View.GONE, list.visibility)
        }
        assertLoginInPlaceOfTheList()
        controller.pause().resume()
        val model = ViewModelProvider(activity)[ReleasesViewModel::class.java]
        // Waiting for the model to finish and then idling the main looper lets the reload's view
        // updates run before the login is checked again.
        waitUntil { !model.isLoading && model.uiState.value is ReleasesUiState.SuccessState }
        shadowOf(Looper.getMainLooper()).idle()
        assertLoginInPlaceOfTheList()
        tabs.getTabAt(0)!!.select()
        button("Notes Plus").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // With no session, a pre-register click asks the user to log in instead, and confirming
        // starts LoginActivity for a result.
        assertEquals(app.getString(R.string.login_to_pre_register), dialog.findViewById<TextView>(R.id.message).text.toString())
        dialog.findViewById<View>(R.id.confirm_button).performClick()
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)

        val token = signIn()
        ApiClient(app).addPreRegister(token, "com.example.notesplus")
        controller.pause()
        // The result (code 1, no data) arrives between pause and resume, as on a return from the
        // login screen, after signIn has already saved the session.
        shadowOf(activity).receiveResult(login.intent, 1, null)
        controller.resume()
        assertEquals(token, SettingsPreferences.getUtoken(app))
        tabs.getTabAt(1)!!.select()
        waitUntil { names() == listOf("Notes Plus") }
    }
}
