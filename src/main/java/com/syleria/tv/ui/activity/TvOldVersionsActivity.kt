/*
 * Lists the older versions of one app in a one-column leanback grid and downloads the one chosen.
 * The app arrives in the intent either as an installed App or as an AppInfo, and an App needs an
 * extra server call to find its server id. Loading runs on the IO dispatcher and the result is
 * added to the adapter on the main dispatcher. A click starts DownloadApkService with that
 * version's URL, version code and hash.
 */
package com.syleria.tv.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.VerticalGridPresenter
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.models.App
import com.syleria.models.AppInfo
import com.syleria.models.OldVersion
import com.syleria.services.DownloadApkService
import com.syleria.tv.presenter.TvOldVersionsPresenter
import com.syleria.util.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The older versions of an app ("app": an installed App, or "appInfo"); choosing one downloads it.
 */
class TvOldVersionsActivity : TvBaseActivity() {
    private var packagename: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = intent.getParcelableExtra<App>("app")
        val appInfo = intent.getParcelableExtra<AppInfo>("appInfo")
        // Kept in a field because download needs it later for the service intent. With neither
        // extra it stays null.
        packagename = app?.packagename ?: appInfo?.packagename
        // The presenter gets the whole App when there is one, otherwise only the package name.
        val adapter = ArrayObjectAdapter(if (app != null) TvOldVersionsPresenter(app) else TvOldVersionsPresenter(packagename))
        val fragment = VerticalGridSupportFragment()
        fragment.title = app?.name ?: appInfo?.name
        fragment.gridPresenter = VerticalGridPresenter().apply { numberOfColumns = 1 }
        fragment.adapter = adapter
        fragment.onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ -> download(item as OldVersion) }
        // The grid fragment replaces the window's content view, so the fragment is the whole
        // screen.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        CoroutineScope(UptodownApp.ioDispatcher).launch {
            val versions = load(app, appInfo)
            withContext(UptodownApp.mainDispatcher) {
                // Inserting at 0 puts the versions before anything already in the adapter, and an
                // empty list changes nothing. The dialog is skipped once the activity is
                // finishing, because it would have no screen left to appear on.
                adapter.addAll(0, versions)
                if (versions.isEmpty() && !isFinishing) {
                    android.app.AlertDialog.Builder(this@TvOldVersionsActivity)
                        .setMessage(R.string.no_data_available).setPositiveButton(android.R.string.ok, null).show()
                }
            }
        }
    }

    private fun load(app: App?, appInfo: AppInfo?): List<OldVersion> {
        val versions = ArrayList<OldVersion>()
        try {
            val client = ApiClient(this)
            // An AppInfo already carries the server id. Otherwise the id starts at 0, meaning
            // unknown.
            var appId = appInfo?.appId ?: 0
            if (app != null) {
                // For an installed App the id is looked up by package name and MD5 signature. A
                // failed lookup leaves the id at 0.
                val response = client.getIdProgram(app.packagename, app.md5signature)
                if (!response.isError && response.json != null) {
                    appId = JSONObject(response.json!!).getJSONObject("data").getInt("id")
                }
            }
            // Without an id above 0 no request is made and an empty list is returned.
            val response = if (appId > 0) client.getOldVersions(appId) else null
            if (response != null && !response.isError && response.json != null) {
                val data = JSONObject(response.json!!).getJSONArray("data")
                for (i in 0 until data.length()) versions.add(OldVersion.fromJSONObject(data.getJSONObject(i)))
            }
        } catch (e: Exception) {
            // Any failure, such as a reply without "data", is printed, and the versions parsed up
            // to that point are still returned.
            e.printStackTrace()
        }
        return versions
    }

    private fun download(oldVersion: OldVersion) {
        val intent = Intent(this, DownloadApkService::class.java)
        intent.putExtra("apk_url", oldVersion.apkUrl)
        intent.putExtra("update_packagename", packagename)
        intent.putExtra("versioncode", oldVersion.versionCode)
        intent.putExtra("sha512", oldVersion.sha512)
        // Marks the download as a chosen older release when the service receives it.
        intent.putExtra("isOldVersion", true)
        startService(intent)
    }
}
