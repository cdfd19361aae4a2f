/*
 * Signs the user in with the username and password typed on the screen. A tap on the button checks
 * the fields, then login sends them through ApiClient on the IO dispatcher and builds a User from
 * the "data" object of the answer. It then switches to the main dispatcher to either save that
 * user and finish with result 1, or show an error.
 */
package com.syleria.activities

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.models.User
import com.syleria.util.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Signs in against the server; on success the session is stored and the result is 1.
 */
class LoginActivity : BaseActivity() {
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)
        error = findViewById(R.id.tv_error_login)
        val username = findViewById<EditText>(R.id.et_username_login)
        val password = findViewById<EditText>(R.id.et_password_login)
        findViewById<View>(R.id.tv_button_login).setOnClickListener {
            // A username of only spaces or an empty password stops the request; the password is
            // sent untrimmed, so its spaces count.
            if (username.text.isBlank() || password.text.isEmpty()) {
                error.setText(R.string.login_empty_fields)
            } else {
                login(username.text.toString().trim(), password.text.toString())
            }
        }
    }

    private fun login(username: String, password: String) {
        // Clears the previous error while the request runs.
        error.text = ""
        CoroutineScope(UptodownApp.ioDispatcher).launch {
            var user: User? = null
            var message: String? = null
            try {
                val response = ApiClient(this@LoginActivity).login(username, password)
                val json = response.json?.let { JSONObject(it) }
                // Success needs both no error flag and a "data" object; otherwise the answer's
                // "error" text, if any, is kept for display.
                if (!response.isError && json?.optJSONObject("data") != null) {
                    user = User.fromJSONObject(json.getJSONObject("data"))
                } else {
                    message = json?.optString("error", null)
                }
            } catch (e: Exception) {
                // Any exception, such as a failed connection or malformed JSON, leaves both user
                // and message null, which shows the generic error.
                e.printStackTrace()
            }
            withContext(UptodownApp.mainDispatcher) {
                if (user != null) {
                    User.UserStore.save(this@LoginActivity, user)
                    setResult(1)
                    finish()
                } else {
                    // message is null when the answer had no "error" key, so the generic text
                    // shows.
                    error.text = message ?: getString(R.string.error_generico)
                }
            }
        }
    }
}
