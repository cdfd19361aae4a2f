/*
 * Shows the downloads grid. Only while resumed, it registers a ResultReceiver in
 * Utils.downloadApkReceiver so download progress reaches the grid fragment.
 */
package com.syleria.tv.ui.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.syleria.R
import com.syleria.models.Download
import com.syleria.tv.ui.fragment.TvMyDownloadsFragment
import com.syleria.util.Utils

/**
 * Hosts the downloads grid and hands it the progress of DownloadApkService while on screen.
 */
class TvMyDownloadsActivity : TvBaseActivity() {
    /**
     * The receiver's handler runs on the main looper, so results already arrive on the UI thread.
     * The fragment is looked up on each result rather than cached, and a missing fragment means
     * the result is ignored.
     */
    private val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            runOnUiThread {
                val fragment = supportFragmentManager.findFragmentById(R.id.tv_my_downloads_fragment) as TvMyDownloadsFragment?
                fragment?.updateUI(resultCode, resultData?.getParcelable<Download>("download"))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_my_downloads_activity)
    }

    override fun onResume() {
        super.onResume()
        Utils.downloadApkReceiver = receiver
    }

    override fun onPause() {
        // Cleared only if it still holds this receiver, so a screen that registered its own
        // receiver in the meantime stays hooked up.
        if (Utils.downloadApkReceiver === receiver) Utils.downloadApkReceiver = null
        super.onPause()
    }
}
