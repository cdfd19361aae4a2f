/*
 * Search screen that creates a SpeechRecognizer only when recognition is available on the device.
 * It tears the recognizer down on every pause: it stops, cancels and destroys it in that order,
 * then clears the reference so a destroyed instance is never touched again.
 */
package com.syleria.tv.ui.activity

import android.os.Bundle
import android.speech.SpeechRecognizer
import com.syleria.R

class TvSearchActivity : TvBaseActivity() {
    private var speechRecognizer: SpeechRecognizer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_search_activity)
        if (SpeechRecognizer.isRecognitionAvailable(this)) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
        }
    }

    override fun onPause() {
        // Availability is rechecked before the teardown calls are made on the recognizer.
        if (speechRecognizer != null && SpeechRecognizer.isRecognitionAvailable(this)) {
            speechRecognizer!!.stopListening()
            speechRecognizer!!.cancel()
            speechRecognizer!!.destroy()
        }
        speechRecognizer = null
        super.onPause()
    }
}
