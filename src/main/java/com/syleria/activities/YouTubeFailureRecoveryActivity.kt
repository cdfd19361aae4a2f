/*
 * Handles YouTube player initialization failures: recoverable errors show the library's error
 * dialog, and the activity result returned from it initializes the subclass's provider again with
 * this activity as listener, while other errors show as a long toast.
 */
package com.syleria.activities

import android.content.Intent
import android.widget.Toast
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer

abstract class YouTubeFailureRecoveryActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Retries for the dialog's request code whatever the resultCode is, so even a non-OK
        // result starts another initialization.
        if (requestCode == RECOVERY_REQUEST_CODE) {
            getYouTubePlayerProvider().initialize("YOUR_YOUTUBE_DEVELOPER_KEY", this)
        }
    }

    override fun onInitializationFailure(provider: YouTubePlayer.Provider, errorReason: YouTubeInitializationResult) {
        if (errorReason.isUserRecoverableError) {
            errorReason.getErrorDialog(this, RECOVERY_REQUEST_CODE).show()
        } else {
            val message = errorReason.toString()
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    protected abstract fun getYouTubePlayerProvider(): YouTubePlayer.Provider

    companion object {
        private const val RECOVERY_REQUEST_CODE = 1
    }
}
