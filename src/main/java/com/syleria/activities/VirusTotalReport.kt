/*
 * Shows the server's virus scan report of an app's file under the app's name. The report is
 * fetched on the IO dispatcher and handed to show on the main dispatcher, which hides the progress
 * bar and writes the text. An error answer, a missing body or any exception becomes a null report,
 * shown as the generic error.
 */
package com.syleria.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.models.AppInfo
import com.syleria.util.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The server's virus scan report of an app's file ("appInfo").
 */
class VirusTotalReport : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.virus_total_report)
        val appInfo = intent.getParcelableExtra<AppInfo>("appInfo") ?: return finish()
        findViewById<TextView>(R.id.tv_title_virus_report).text = appInfo.name
        CoroutineScope(UptodownApp.ioDispatcher).launch {
            val report = try {
                val response = ApiClient(this@VirusTotalReport).getVirusReport(appInfo.appId)
                if (response.isError || response.json == null) null else JSONObject(response.json!!).optJSONObject("data")
            } catch (e: Exception) {
                null
            }
            withContext(UptodownApp.mainDispatcher) { show(report) }
        }
    }

    private fun show(report: JSONObject?) {
        findViewById<View>(R.id.pb_virus_report).visibility = View.GONE
        val text = findViewById<TextView>(R.id.tv_report_virus_report)
        // A null report means the server couldn't be read.
        text.text = if (report == null) {
            getString(R.string.error_generico)
        } else {
            // With 0 positives the clean text is chosen, otherwise the positives text; both get
            // the positive count and the total, for example 3 and 60. The file name, its SHA-256
            // and the date follow on their own lines.
            val positives = report.optInt("positivos")
            getString(if (positives == 0) R.string.virus_report_clean else R.string.virus_report_positives, positives, report.optInt("total")) +
                "\n" + report.optString("archivo") + "\nSHA-256: " + report.optString("sha256") + "\n" + report.optString("fecha")
        }
    }
}
