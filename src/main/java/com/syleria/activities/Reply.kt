/*
 * Shows a review and the replies under it, and lets the signed-in user add one. loadReplies
 * fetches the replies on the IO dispatcher and rebuilds their rows on the main dispatcher. send
 * posts the text with the user's token and, once the server accepts it, calls loadReplies again so
 * the new reply appears. A tap on send without a signed-in user opens the sign-in screen instead.
 */
package com.syleria.activities

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.models.Review
import com.syleria.models.User
import com.syleria.util.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A review ("review") with its replies, and a reply of the signed-in user.
 */
class Reply : BaseActivity() {
    private lateinit var review: Review
    private lateinit var replies: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reply)
        // Without a "review" extra the screen closes before loadReplies can read the lateinit
        // field.
        review = intent.getParcelableExtra("review") ?: return finish()
        findViewById<TextView>(R.id.tv_user_reply).text = review.user?.username
        findViewById<TextView>(R.id.tv_title_reply).text = review.title
        findViewById<TextView>(R.id.tv_text_reply).text = review.formattedText
        replies = findViewById(R.id.ll_replies_reply)
        val text = findViewById<EditText>(R.id.et_reply)
        findViewById<TextView>(R.id.tv_send_reply).setOnClickListener {
            val user = User.UserStore.getCurrent(this)
            // The typed text is left in the box when the sign-in screen opens.
            if (user == null || !user.isLoggedIn) {
                startActivity(Intent(this, LoginActivity::class.java))
            } else if (text.text.isNotBlank()) {
                // The box is cleared right away, before the server answers; a failed send only
                // shows the error toast.
                send(user, text.text.toString().trim())
                text.setText("")
            }
        }
        loadReplies()
    }

    private fun loadReplies() {
        CoroutineScope(UptodownApp.ioDispatcher).launch {
            var list: JSONArray? = null
            try {
                val response = ApiClient(this@Reply).getReplies(review.id)
                if (!response.isError && response.json != null) list = JSONObject(response.json!!).optJSONArray("data")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            withContext(UptodownApp.mainDispatcher) {
                // The rows are removed first, so a reload after sending replaces the list instead
                // of appending to it; an unread answer leaves it empty.
                replies.removeAllViews()
                for (i in 0 until (list?.length() ?: 0)) {
                    val reply = list!!.getJSONObject(i)
                    val row = TextView(this@Reply)
                    // Each row is the replying user's username, a colon and the reply's text.
                    row.text = reply.optJSONObject("usuario")?.optString("username") + ": " + reply.optString("texto")
                    replies.addView(row)
                }
            }
        }
    }

    private fun send(user: User, text: String) {
        CoroutineScope(UptodownApp.ioDispatcher).launch {
            val sent = try {
                !ApiClient(this@Reply).sendReply(review.id, user.token, text).isError
            } catch (e: Exception) {
                false
            }
            withContext(UptodownApp.mainDispatcher) {
                Toast.makeText(this@Reply, if (sent) R.string.comment_sended else R.string.error_generico, Toast.LENGTH_SHORT).show()
                if (sent) loadReplies()
            }
        }
    }
}
