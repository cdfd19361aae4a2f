/*
 * Screen for sending a suggestion made of a subject and a body. onCreate inflates the binding and
 * wires toolbar back navigation, typefaces, the send button and focus listeners that hide each
 * field's hint while it is focused. A tap on send shows the progress bar and sets the sending
 * flag, then validates both fields. If they pass, a coroutine calls requestSuggestion, which posts
 * the texts with device info and the current user session and then reports the result on the main
 * thread. The sending flag blocks repeated taps until validation fails or the request finishes.
 */
package com.syleria.activities

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.databinding.SuggestionsBinding
import com.syleria.models.DeviceInfo
import com.syleria.models.User
import com.syleria.util.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Suggestions : BaseActivity() {

    private val binding by lazy { inflateBinding() }
    /**
     * Set true once a tap passes the guard in onSubmitClicked, and set back to false after a
     * failed validation or at the end of requestSuggestion; while it is true, taps on send do
     * nothing.
     */
    private var sending = false

    private fun inflateBinding(): SuggestionsBinding {
        return SuggestionsBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(binding.root)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Back navigation and the header typeface are set only when the layout has a toolbar view.
        if (toolbar != null) {
            ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material)?.let {
                toolbar.navigationIcon = it
                toolbar.navigationContentDescription = getString(R.string.back)
            }
            toolbar.setNavigationOnClickListener { view ->
                onBackClicked(
                    view
                )
            }
            binding.tvHeader.typeface = UptodownApp.titleTypeface
        }

        //Main fields
        binding.edtSubject.typeface = UptodownApp.textTypeface
        binding.edtSubject.setOnFocusChangeListener { view, hasFocus ->
            onTitleFocusChanged(
                view,
                hasFocus
            )
        }
        binding.edtSuggestion.typeface = UptodownApp.textTypeface
        binding.edtSuggestion.setOnFocusChangeListener { view, hasFocus ->
            onMessageFocusChanged(
                view,
                hasFocus
            )
        }
        binding.btnSend.typeface = UptodownApp.titleTypeface
        binding.btnSend.setOnClickListener { view -> onSubmitClicked(view) }
    }

    /**
     * The subject is checked first, so only one error shows at a time; null and empty text both
     * count as missing, and it returns true only when both fields have text.
     */
    private fun validateInput(): Boolean {
        if (binding.edtSubject.text.isNullOrEmpty()) {
            val txtError = getString(R.string.suggestions_error_1)
            showMessage(txtError)
        } else if (binding.edtSuggestion.text.isNullOrEmpty()) {
            val txtError = getString(R.string.suggestions_error_2)
            showMessage(txtError)
        } else {
            return true
        }
        return false
    }

    private fun onBackClicked(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    private fun onTitleFocusChanged(view: View, hasFocus: Boolean) {
        // An empty hint while focused; the string hint comes back when focus leaves.
        if (hasFocus) binding.edtSubject.hint = ""
        else {
            binding.edtSubject.hint = getString(R.string.hint_edt_title)
        }
    }

    private fun onMessageFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) binding.edtSuggestion.hint = ""
        else {
            binding.edtSuggestion.hint = getString(R.string.hint_edt_description)
        }
    }

    private fun onSubmitClicked(view: View) {
        if (!sending) {
            // The progress bar and flag are set before validation, so the else branch must undo
            // both or the button would stay locked.
            binding.pbSuggestions.visibility = View.VISIBLE
            sending = true
            if (validateInput()) {
                //api call
                lifecycleScope.launch(Dispatchers.IO) {
                    val title = binding.edtSubject.text.toString()
                    val description = binding.edtSuggestion.text.toString()
                    requestSuggestion(title, description)
                }
            } else {
                sending = false
                binding.pbSuggestions.visibility = View.GONE
            }
        }
    }

    private suspend fun requestSuggestion(title: String, description: String) {
        var success = false
        // Stays empty when the response is an error or has no JSON, so no message is shown then;
        // it can become null only through getErrorMessage.
        var errorDescription: String? = ""
        withContext(Dispatchers.IO) {
            val deviceInfo = DeviceInfo()
            deviceInfo.loadFullInfo(applicationContext)

            val utSession = User.UserStore.getCurrent(applicationContext)

            val response = ApiClient(applicationContext)
                .sendSuggestion(title, description, deviceInfo, utSession)
            if (!response.isError() && response.getJson() != null) {
                val responseBody = JSONObject(response.getJson()!!)
                // optInt gives 0 when the key is missing or not a number, so {"success":1} counts
                // as success while {"success":0} or {} takes the error path.
                val successCode = responseBody.optInt("success")
                if (successCode == 0) {
                    errorDescription = response.getErrorMessage(responseBody)
                } else {
                    success = true
                }
            }
        }
        withContext(Dispatchers.Main) {
            if (success) {
                val txtError = getString(R.string.suggestions_error_3)
                showMessage(txtError)
                // Suspends for 1000 ms without blocking the main thread, so the message is on
                // screen before finish closes the screen.
                delay(1000)
                finish()
            } else {
                // Only a missing message falls back to the generic error; an empty one shows nothing
                if (errorDescription == null) {
                    errorDescription = resources.getString(R.string.error_generico)
                }
                val txtError = errorDescription
                if (!txtError.isNullOrEmpty()) showMessage(txtError)
            }
            // Runs on both branches, so the flag and progress bar are always reset once the
            // request ends.
            sending = false
            binding.pbSuggestions.visibility = View.GONE
        }
    }
}
