/*
 * Lists an app's package, version, size, author and downloads under its name, one label-and-value
 * line each. Without an "appInfo" extra the screen closes at once.
 */
package com.syleria.activities

import android.os.Bundle
import android.widget.TextView
import com.syleria.R
import com.syleria.models.AppInfo
import com.syleria.util.Utils

/**
 * The technical details of an app ("appInfo").
 */
class MoreInfo : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.more_info)
        val appInfo = intent.getParcelableExtra<AppInfo>("appInfo") ?: return finish()
        findViewById<TextView>(R.id.tv_title_more_info).text = appInfo.name
        // A size that can't be read as a number counts as 0 bytes.
        val details = listOf(
            R.string.more_info_package to appInfo.packagename,
            R.string.more_info_version to appInfo.versionName + " (" + appInfo.versionCode + ")",
            R.string.more_info_size to Utils.formatSize(appInfo.size?.toLongOrNull() ?: 0L),
            R.string.more_info_author to appInfo.author,
            R.string.more_info_downloads to Utils.formatDownloads(appInfo.downloads)
        )
        // A null value shows as nothing after its label.
        findViewById<TextView>(R.id.tv_details_more_info).text =
            details.joinToString("\n") { getString(it.first) + ": " + (it.second ?: "") }
    }
}
