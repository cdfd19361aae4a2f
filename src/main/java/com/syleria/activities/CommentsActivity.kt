/*
 * Shows a paged list of reviews for one program, fetched from the API ten at a time as the user
 * scrolls down. onCreate reads the program id from the launching intent, sets up the RecyclerView
 * and its scroll listener, then starts the first load. Each load runs a CommentsLoader task that
 * fetches the next page in the background, appends it to the shared reviews list on the main
 * thread, and creates or refreshes the adapter. The loading flag keeps a second load from starting
 * while one is in flight, and moreAvailable stops further loads once a request gives no usable
 * response. Tapping a review opens the reply screen when a user with a non-empty id is stored,
 * otherwise the login screen.
 */
package com.syleria.activities

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.syleria.adapters.ReviewsAdapter
import com.syleria.listeners.ReviewClickListener
import com.syleria.lite.R
import com.syleria.models.Review
import com.syleria.models.User
import com.syleria.util.ApiClient
import com.syleria.util.SpacingItemDecoration
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class CommentsActivity : BaseActivity(), ReviewClickListener {

    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Holds every review loaded so far. It stays null until the first background load creates it,
     * and its size is the offset for the next page.
     */
    private var reviews: ArrayList<Review>? = null
    /**
     * Stays 0 when the launching intent has no "idPrograma" extra.
     */
    private var programId: Int = 0
    private var adapter: ReviewsAdapter? = null
    /**
     * Cleared only when a request returns no usable response; after that, loadComments starts
     * nothing.
     */
    private var moreAvailable = true
    /**
     * Set before a load starts and cleared in onPostExecute, so scrolling while a page is in
     * flight starts no second request.
     */
    private var loading = false
    private var loadingLayout: RelativeLayout? = null
    private var progressBar: ProgressBar? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.comments)
        try {
            setStatusBarColor(ContextCompat.getColor(this, R.color.azul))

            val intent = intent
            if (intent != null) {
                val extras = intent.extras
                if (extras != null && extras.containsKey("idPrograma")) {
                    programId = extras.getInt("idPrograma")
                }

            }

            val ivBack = findViewById<ImageView>(R.id.iv_back_comments)
            ivBack.setOnClickListener { finish() }

            recyclerView = findViewById(R.id.rv_comments)
            layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            recyclerView?.layoutManager = layoutManager
            recyclerView?.addItemDecoration(SpacingItemDecoration(16))
            recyclerView?.itemAnimator = DefaultItemAnimator()
            recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Only downward scrolls are checked. For example, first visible position 6
                    // plus 4 visible children gives 10, which reaches an item count of 10, so the
                    // next page loads.
                    if (dy > 0) {
                        val visibleItemCount = layoutManager!!.childCount
                        val pastVisibleItems = layoutManager!!.findFirstVisibleItemPosition()
                        val total = layoutManager!!.itemCount
                        if (!loading && pastVisibleItems + visibleItemCount >= total) {
                            // Set here as well as in onPreExecute, so scroll events that arrive
                            // before the task begins do not start duplicate loads.
                            loading = true
                            loadComments()
                        }
                    }
                }
            })

            progressBar = findViewById(R.id.pb_loading)
            loadingLayout = findViewById(R.id.rl_cargando_comments)
            // Giving the overlay a listener that does nothing makes it take taps while it covers
            // the list.
            loadingLayout!!.setOnClickListener(NoOpClickListener)

            // The first page loads right away; later pages are requested by the scroll listener.
            loadComments()
        }catch (e: Exception){
            e.message
        }

    }


    private fun createAdapter() {
        adapter = ReviewsAdapter(reviews, this, this)
    }


    private class CommentsLoader internal constructor(activity: CommentsActivity) : AsyncTask<Void, Void, Void>() {

        /**
         * Holds the activity only weakly, so each step returns early if the activity is gone.
         */
        private val activityRef: WeakReference<CommentsActivity> = WeakReference(activity)
        private var success: Int = 0
        // The page read in the background, added to the shown list on the main thread.
        private val page = ArrayList<Review>()

        override fun onPreExecute() {
            val activity = activityRef.get() ?: return
            activity.loading = true
            // Shows the full-screen overlay for the first page and the small progress bar for
            // later pages.
            if (activity.reviews == null || activity.reviews!!.size == 0) {
                activity.loadingLayout!!.visibility = View.VISIBLE
            } else {
                activity.progressBar!!.visibility = View.VISIBLE
            }

        }

        override fun doInBackground(vararg params: Void): Void? {
            try {
                val activity = activityRef.get() ?: return null
                var reviews: ArrayList<Review>? = activity.reviews
                if (reviews == null) {
                    reviews = ArrayList()
                    activity.reviews = reviews
                }
                // Asks for 10 reviews starting at the current list size; for example, 20 loaded
                // reviews give offset 20.
                val reviewsResponse = ApiClient(activity).getReviews(activity.programId, 10, activity.reviews!!.size)

                val reviewsJSONString: String? = reviewsResponse?.json
                // A response whose success is not 1, or that has no "data" array, adds nothing but
                // still allows later loads.
                if (reviewsResponse == null || reviewsResponse.isError || reviewsJSONString == null) {
                    activity.moreAvailable = false
                } else {
                    val jsonObject = JSONObject(reviewsJSONString)
                    success = 0

                    if (jsonObject.has("success")) {
                        success = jsonObject.getInt("success")
                    }

                    var reviewsJSON: JSONArray? = null

                    if (jsonObject.has("data")) {
                        reviewsJSON = jsonObject.getJSONArray("data")
                    }

                    if (success == 1 && reviewsJSON != null) {
                        // If one entry fails to parse, the reviews parsed before it are kept and
                        // the rest of the page is dropped.
                        try {
                            for (i in 0 until reviewsJSON.length()) {
                                page.add(Review.fromJSONObject(reviewsJSON.getJSONObject(i)))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()

                        }

                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            val activity = activityRef.get() ?: return
            if (activity.reviews != null) {
                // The page is added here on the main thread because the adapter reads this list.
                activity.reviews!!.addAll(page)
                if (activity.adapter == null) {
                    // The adapter is built once, on the first finished load, over this same list,
                    // so later loads only need notifyDataSetChanged.
                    activity.createAdapter()
                    activity.recyclerView!!.adapter = activity.adapter
                } else {
                    activity.adapter!!.notifyDataSetChanged()
                }
            }
            activity.loading = false
            activity.loadingLayout!!.visibility = View.GONE
            activity.progressBar!!.visibility = View.GONE

        }

    }

    private fun loadComments() {
        if (moreAvailable) {
            CommentsLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }


    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            // Do nothing.
        }
    }

    override fun onReviewClick(position: Int) {

        //Check if user has credentials
        val user = User.UserStore.getCurrent(applicationContext)

        // A null user or null id gives length 0, which counts as not logged in.
        if (user?.id?.length ?: 0 > 0) {
            val replyIntent = Intent(applicationContext, Reply::class.java)
            // The position indexes the shared reviews list, and the review at that position is
            // passed as the "review" extra.
            replyIntent.putExtra("review", reviews!![position])
            startActivity(replyIntent)
            overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        } else {
            val loginIntent = Intent(applicationContext, LoginActivity::class.java)
            startActivity(loginIntent)
            overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        }
    }
}
