/*
 * Tests the screens reached from the app detail: gallery, video player, more info, virus report,
 * comments, reply, login and the rating dialog. Each one is opened with the intent that a tap on
 * the detail actually starts. tap checks that intent's component before building the activity from
 * it, so a wrong target fails before any screen runs. signIn logs in through ApiClient and saves
 * the user with User.UserStore; the tests expect screens to act on that session, and some clear it
 * to test the signed-out path. Expected titles and fields come from get on the server's review and
 * app paths.
 */
package com.syleria

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.syleria.activities.CommentsActivity
import com.syleria.activities.Gallery
import com.syleria.activities.LoginActivity
import com.syleria.activities.MoreInfo
import com.syleria.activities.Reply
import com.syleria.activities.VirusTotalReport
import com.syleria.activities.YouTubeActivity
import com.syleria.models.Review
import com.syleria.models.User
import com.syleria.util.ApiClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailScreensTest : ServerTest() {

    /**
     * Logs in with the name plus "-pass" as the password, for example ana-pass, and saves the user
     * parsed from the answer's data; if the answer has no json, the !! throws.
     */
    private fun signIn(name: String = "ana") = User.UserStore.save(app,
        User.fromJSONObject(JSONObject(ApiClient(app).login(name, "$name-pass").json!!).getJSONObject("data")))

    /** Taps the view of a screen and opens the screen that the tap starts. */
    private fun <T : Activity> tap(a: Activity, view: View, screen: Class<T>): T {
        // nextStartedActivity consumes the intent, so each tap sees only the activity it started
        // itself.
        view.performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(screen.name, started.component!!.className)
        return Robolectric.buildActivity(screen, started).setup().get()
    }

    private fun <T : Activity> tap(a: Activity, id: Int, screen: Class<T>) = tap(a, a.findViewById<View>(id), screen)

    /**
     * limit=50 is more than the twelve reviews these tests reach; titles come back in the server's
     * order, for comparison with the lists the screens show.
     */
    private fun reviewTitles(id: Int) = get("/apps/$id/reviews?limit=50").getJSONArray("data").strings("titulo")

    @Test
    fun aScreenshotOpensTheGalleryAtItWhichMovesBetweenThem() {
        val a = detailOf(12).get()
        // Tapping child 1 must open the gallery at the second of three pictures, shown as "2/3";
        // moving to item 2 must change it to "3/3", since positions are shown one-based.
        val g = tap(a, a.findViewById<ViewGroup>(R.id.ll_gallery).getChildAt(1), Gallery::class.java)
        val pager = g.findViewById<ViewPager>(R.id.vp_gallery)
        assertEquals(3, pager.adapter!!.count)
        assertEquals("2/3", g.text(R.id.tv_position_gallery))
        pager.currentItem = 2
        assertEquals("3/3", g.text(R.id.tv_position_gallery))
    }

    @Test
    fun theVideoOpensThePlayerWhichFailsToTheRecoveryDialog() {
        val a = detailOf(31).get()
        // The play icon can appear late, so this wait is raised to 60000 ms; the player must get
        // the video id racer15trailer and then show an alert dialog.
        waitUntil(60000) { a.findViewById<View>(R.id.iv_play_video_app_detail).visibility == View.VISIBLE }
        val player = tap(a, R.id.iv_play_video_app_detail, YouTubeActivity::class.java)
        assertEquals("racer15trailer", player.intent.getStringExtra(YouTubeActivity.YouTubeExtras.getExtraVideoId()))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    }

    @Test
    fun moreInfoShowsTheTechnicalDetails() {
        val a = detailOf(21).get()
        val details = tap(a, R.id.tv_mas_info_app_detail, MoreInfo::class.java).text(R.id.tv_details_more_info)
        val stub = get("/apps/21").getJSONObject("data")
        // Each of the four fields must appear somewhere in the details text, which is also the
        // assertion's message.
        for (v in listOf("packagename", "version", "versioncode", "autor")) assertTrue(details, details.contains(stub.getString(v)))
    }

    @Test
    fun theVirusReportShowsTheServersScanOfTheFile() {
        val a = detailOf(22).get()
        val report = tap(a, R.id.iv_coner_app_detail_main_info, VirusTotalReport::class.java)
        waitUntil { report.findViewById<View>(R.id.pb_virus_report).visibility == View.GONE }
        val stub = get("/apps/22/virus-report").getJSONObject("data")
        // The report must start with the positives string formatted with 3 and the server's total,
        // and it must contain the sha256.
        assertTrue(report.text(R.id.tv_report_virus_report).startsWith(report.getString(R.string.virus_report_positives, 3, stub.getInt("total"))))
        assertTrue(report.text(R.id.tv_report_virus_report).contains(stub.getString("sha256")))
    }

    @Test
    fun commentsPageByTenUntilTheLastAndATapOpensLoginOrReply() {
        // bruno posts 9 reviews for app 12 and then signs out, so the list holds 12 titles and no
        // session exists when a review is first tapped.
        signIn("bruno")
        val user = User.UserStore.getCurrent(app)!!
        repeat(9) { ApiClient(app).sendReview(12, "2.1", Review().apply { this.user = user; title = "T$it"; rating = 3 }) }
        User.UserStore.clear(app)
        val a = detailOf(12).get()
        val c = tap(a, R.id.tv_more_reviews, CommentsActivity::class.java)
        val list = c.findViewById<RecyclerView>(R.id.rv_comments)
        val loading = c.findViewById<ProgressBar>(R.id.pb_loading)
        // The first page holds 10; scrolling to the end loads the last 2, and neither a further
        // scroll nor a small scroll up and down may leave loading shown.
        waitUntil { list.adapter?.itemCount == 10 }
        list.scrollBy(0, 20000)
        waitUntil { list.adapter!!.itemCount == 12 && loading.visibility == View.GONE }
        list.scrollBy(0, 20000)
        waitUntil { loading.visibility == View.GONE }
        list.scrollBy(0, -50)
        list.scrollBy(0, 50)
        assertEquals(View.GONE, loading.visibility)
        // Each position is scrolled to, and its holder awaited, before its title is read, because
        // the RecyclerView binds only the rows it shows.
        assertEquals(reviewTitles(12), (0 until 12).map { i ->
            list.scrollToPosition(i); waitUntil { list.findViewHolderForAdapterPosition(i) != null }
            texts(list.findViewHolderForAdapterPosition(i)!!.itemView, R.id.tv_title_opinion)[0]
        })
        // Without a session, tapping the review opens login; after signIn, the same tap must start
        // a screen that carries that review under "review".
        list.findViewHolderForAdapterPosition(11)!!.itemView.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(c).nextStartedActivity.component!!.className)
        signIn()
        list.findViewHolderForAdapterPosition(11)!!.itemView.performClick()
        assertEquals(reviewTitles(12)[11], shadowOf(c).nextStartedActivity.getParcelableExtra<Review>("review")!!.title)
    }

    @Test
    fun replyShowsTheReviewWithItsRepliesAndSendsOne() {
        signIn()
        val a = detailOf(12).get()
        // Tapping the reply link must open Reply for the first review; its two replies load later,
        // and sending adds a third one shown as "ana: Thanks".
        val r = tap(a, R.id.tv_reply_opinion, Reply::class.java)
        assertEquals(reviewTitles(12)[0], r.text(R.id.tv_title_reply))
        val replies = r.findViewById<ViewGroup>(R.id.ll_replies_reply)
        waitUntil { replies.childCount == 2 }
        r.findViewById<EditText>(R.id.et_reply).setText("Thanks")
        r.findViewById<View>(R.id.tv_send_reply).performClick()
        waitUntil { replies.childCount == 3 }
        assertEquals("ana: Thanks", (replies.getChildAt(2) as TextView).text.toString())
    }

    @Test
    fun loginStoresTheSessionAndReturnsOneAndRefusesEmptyOrWrongInput() {
        val l = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A username alone must give the empty-fields error with no wait; a wrong password gives
        // the server's message and stores no user; the right one finishes with result code 1 and
        // stores ana.
        val (user, pass) = listOf(R.id.et_username_login, R.id.et_password_login).map { l.findViewById<EditText>(it) }
        val button = l.findViewById<View>(R.id.tv_button_login)
        user.setText("ana")
        button.performClick()
        assertEquals(l.getString(R.string.login_empty_fields), l.text(R.id.tv_error_login))
        pass.setText("wrong")
        button.performClick()
        waitUntil { l.text(R.id.tv_error_login) == "Wrong user or password" }
        assertNull(User.UserStore.getCurrent(app))
        pass.setText("ana-pass")
        button.performClick()
        waitUntil { l.isFinishing }
        assertEquals(1, shadowOf(l).resultCode)
        assertEquals("ana", User.UserStore.getCurrent(app)!!.username)
    }

    @Test
    fun theRatingDialogNeedsASessionSendsTheReviewOnceAndNothingWithoutStars() {
        val a = detailOf(13).get()
        // Without a session, tapping comment must open login instead of the dialog.
        a.findViewById<View>(R.id.tv_comment).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        signIn()
        // Fills the latest dialog's title and text, presses positive and requires the dialog to be
        // closed, whether or not anything is sent.
        fun rate(tap: Int, title: String, text: String) {
            a.findViewById<View>(tap).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.et_opinion_title).setText(title)
            dialog.findViewById<EditText>(R.id.et_opinion).setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(!dialog.isShowing)
        }
        val before = reviewTitles(13)
        // An empty title and text with no stars: the dialog closes, but the server's list must
        // stay the same.
        rate(R.id.tv_comment, "", "")
        assertEquals(before, reviewTitles(13))
        // A send that fails doesn't count as sent: the same review goes once the server answers.
        fun pointTheAppAt(url: String) = app.getSharedPreferences("SettingsPreferences", 0).edit().putString("api_url", url).commit()
        // With api_url set to a port where no server answers, the send must end in the generic
        // error toast.
        pointTheAppAt("http://localhost:1")
        rate(R.id.iv_star4_valoration, "Nice mail", "Fast and light\nsecond line")
        waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.error_generico) }
        pointTheAppAt(server.baseUrl)
        rate(R.id.iv_star4_valoration, "Nice mail", "Fast and light\nsecond line")
        waitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.comment_sended) }
        // A third send with two stars must not add a second review; the sleep gives such a request
        // time to arrive before the list is read.
        rate(R.id.iv_star2_valoration, "Nice mail", "Fast and light\nsecond line")
        Thread.sleep(500)
        assertEquals(listOf("Nice mail") + before, reviewTitles(13))
        // A freshly opened detail must list the server's reviews, with the first body keeping its
        // line break.
        val again = detailOf(13).get()
        val reviews = again.findViewById<View>(R.id.ll_contenedor_opiniones_lista)
        assertEquals(reviewTitles(13), texts(reviews, R.id.tv_title_opinion))
        assertEquals("Fast and light\nsecond line", texts(reviews, R.id.tv_body_opinion)[0])
    }
}
