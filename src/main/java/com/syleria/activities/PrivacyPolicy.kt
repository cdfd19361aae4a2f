/*
 * Shows one of three web pages in a WebView: the privacy page by default, the terms page when the
 * launching intent carries a true "tos" extra, or the DMCA page when it carries a true "dmca"
 * extra instead. onCreate first reads the extras into the two flags. It then uses those flags,
 * checked in the same order, to pick both the title text and the URL. The WebView is set up for
 * zooming, wide pages and DOM storage, and its user agent carries the app's version name.
 */
package com.syleria.activities

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.syleria.R
import com.syleria.core.UptodownCoreApplication

class PrivacyPolicy : BaseActivity() {
    /**
     * Set from the intent extras in onCreate. When true, it wins over dmca for both the title and
     * the URL.
     */
    private var tos = false
    private var dmca = false
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy_policy)
        // Any exception during setup is only printed, so a failure partway leaves the screen with
        // whatever was set up before it.
        try {
            val extras = this.intent.extras
            if (extras != null) {
                // Because of the else branch, the dmca key is never read when a tos key is
                // present, even if tos is false.
                if (extras.containsKey("tos")) {
                    tos = extras.getBoolean("tos")
                } else if (extras.containsKey("dmca")) {
                    dmca = extras.getBoolean("dmca")
                }
            }
            val ivBack =
                findViewById<ImageView>(R.id.iv_back_privacy_policy)
            ivBack.setOnClickListener { goBack(this@PrivacyPolicy, it) }
            val tvTitle =
                findViewById<TextView>(R.id.tv_title_privacy_policy)
            tvTitle.typeface = UptodownCoreApplication.tfRobotoLight
            // With neither flag set, the title keeps the text given in the layout.
            if (tos) {
                tvTitle.text = getString(R.string.tos_title)
            } else if (dmca) {
                tvTitle.text = getString(R.string.dmca_title)
            }
            val wvPrivacyPolicy: WebView =
                findViewById<WebView>(R.id.wv_privacy_policy)
            wvPrivacyPolicy.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            wvPrivacyPolicy.settings
                .javaScriptEnabled = true
            wvPrivacyPolicy.settings.useWideViewPort = true
            wvPrivacyPolicy.settings.loadWithOverviewMode = true
            wvPrivacyPolicy.settings.builtInZoomControls = true
            wvPrivacyPolicy.settings.displayZoomControls = false
            wvPrivacyPolicy.settings
                .setSupportZoom(true)
            wvPrivacyPolicy.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            wvPrivacyPolicy.isScrollbarFadingEnabled = true
            // The value 80 opens the page at 80 percent scale.
            wvPrivacyPolicy.setInitialScale(80)
            // Stays empty if the package lookup fails, so the user agent is then just the fixed
            // prefix. Otherwise it becomes a space plus the version name, so version 5.1 gives the
            // prefix followed by " 5.1".
            var versionName = ""
            try {
                val pInfo = this.packageManager.getPackageInfo(
                    this.packageName, 0
                )
                versionName = " " + pInfo.versionName
            } catch (e: Exception) {
                e.message
            }
            wvPrivacyPolicy.settings.userAgentString =
                "appstoreandroid$versionName"
            wvPrivacyPolicy.settings.setDomStorageEnabled(true)
            wvPrivacyPolicy.settings.databaseEnabled = true
            // An explicit database path is set only below KitKat. Newer versions skip this step.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                wvPrivacyPolicy.settings.setDatabasePath("/data/data/$packageName/databases/")
            }
            var url = "https://en.appstore.example/aboutus/privacy"
            if (tos) {
                url = "https://en.appstore.example/aboutus/services"
            } else if (dmca) {
                url = "https://en.appstore.example/dmca"
            }
            wvPrivacyPolicy.loadUrl(url)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the back icon the same way as the system back action.
     */
    private fun goBack(activity: PrivacyPolicy, view: View) {
        activity.onBackPressed()
    }
}
