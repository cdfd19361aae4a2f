/*
 * Runs the tracking check from a debug screen and writes each line it logs into a scrollable text
 * view. The activity is passed to TrackingReceiver.startTracking twice, as the context and as the
 * TrackingLogger. The checkbox answers isDefaultApi, and the other buttons clear the log or scroll
 * it to either end.
 */
package com.syleria.activities.debug

import android.os.Bundle
import android.view.View
import com.syleria.activities.BaseActivity
import com.syleria.databinding.ConsoleBinding
import com.syleria.listeners.TrackingLogger
import com.syleria.receivers.TrackingReceiver

/**
 * Debug console: runs an update check and shows its log. The box picks the alternative API.
 */
class Console : BaseActivity(), TrackingLogger {
    private lateinit var binding: ConsoleBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ConsoleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.consoleExecuteTrackingBt.setOnClickListener { TrackingReceiver().startTracking(this, this) }
        binding.consoleClearBt.setOnClickListener { binding.consoleDetallesTv.text = "" }
        binding.consoleGoUp.setOnClickListener { binding.scrollView.fullScroll(View.FOCUS_UP) }
        binding.consoleGoDown.setOnClickListener { binding.scrollView.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * A checked box means the default API is not used.
     */
    override fun isDefaultApi(): Boolean = !binding.cbCompressedTracking.isChecked

    override fun log(text: String) {
        // Posting to the UI thread lets log be called from any thread; each entry gets its own
        // line.
        runOnUiThread { binding.consoleDetallesTv.append(text + "\n") }
    }
}
