package com.syleria.activities

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.models.App
import com.syleria.models.AppInfo
import com.syleria.models.Positive
import com.syleria.util.ApiClient
import com.syleria.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The base of the screens that list installed apps: finding an installed app on the server to open
 * its detail or its virus report, and the security check of the installed apps' files.
 */
abstract class MyAppsUpdatesCommons : BaseActivity() {
    val scope: CoroutineScope get() = lifecycleScope

    /** A lookup of an app on the server starts; the screen blocks its rows until it finishes. */
    open fun getIdProgramaStarted() {}

    open fun getIdProgramaFinished() {}

    /** A security check finished: UptodownApp.positivesDetected holds its answer. */
    open fun refreshUptodownProtect() {}

    fun getIdProgram(app: App) = lookUp(app) {
        startActivity(Intent(this, AppDetail::class.java).putExtra("appInfo", it))
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    fun openVirusTotalReport(app: App) = lookUp(app) {
        startActivity(Intent(this, VirusTotalReport::class.java).putExtra("appInfo", it))
    }

    /**
     * Finds the app by package and signature, loads its data and opens it, or says it isn't found.
     */
    private fun lookUp(app: App, open: (AppInfo) -> Unit) {
        getIdProgramaStarted()
        scope.launch {
            val appInfo = withContext(UptodownApp.ioDispatcher) {
                try {
                    val client = ApiClient(this@MyAppsUpdatesCommons)
                    val id = client.getIdProgram(app.packagename, app.md5signature)
                    val program = if (id.isError) null else client.getProgram(JSONObject(id.json!!).getJSONObject("data").getInt("id"))
                    if (program == null || program.isError) null
                    else AppInfo.fromJSONObject(JSONObject(program.json!!).getJSONObject("data"))
                } catch (e: Exception) {
                    null
                }
            }
            getIdProgramaFinished()
            if (appInfo != null) open(appInfo) else showMessage(getString(R.string.msg_app_not_found))
        }
    }

    fun launchCheckUptodownProtectIfNull() {
        if (UptodownApp.positivesDetected == null) launchCheckUptodownProtect()
    }

    /**
     * Sends the hashes of the installed apps' files to the server, keeps the flagged ones as
     * UptodownApp.positivesDetected (left as they were when the server can't be read), then
     * refreshUptodownProtect.
     */
    fun launchCheckUptodownProtect() {
        scope.launch {
            val positives = withContext(UptodownApp.ioDispatcher) {
                try {
                    val hashes = Utils.loadInstalledApps(this@MyAppsUpdatesCommons).mapNotNullTo(ArrayList()) { it.sha256 }
                    val response = ApiClient(this@MyAppsUpdatesCommons).checkPositives(hashes)
                    if (response.isError || response.json == null) null
                    else JSONObject(response.json!!).getJSONArray("data").let { data ->
                        (0 until data.length()).mapTo(ArrayList()) { Positive.fromJSONObject(data.getJSONObject(it)) }
                    }
                } catch (e: Exception) {
                    null
                }
            }
            if (positives != null) UptodownApp.positivesDetected = positives
            refreshUptodownProtect()
        }
    }

    /**
     * Keeps one row per package and orders the apps by name (case-insensitive, unnamed last).
     */
    fun sortAndFilter(apps: ArrayList<App>) {
        val packages = HashSet<String?>()
        apps.retainAll { packages.add(it.packagename) }
        apps.sortWith(compareBy(nullsLast(String.CASE_INSENSITIVE_ORDER)) { it.name })
    }
}
