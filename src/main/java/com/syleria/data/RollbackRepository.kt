package com.syleria.data

import android.content.Context
import com.syleria.activities.SettingsPreferences
import com.syleria.models.AppInfo
import com.syleria.util.ApiClient
import com.syleria.util.Utils
import org.json.JSONObject

/**
 * The installed apps as the server's rollback list gives them (status 1: it holds older versions),
 * marked ignored where the user ignores their updates.
 */
class RollbackRepository {
    /**
     * Null without the user's consent to send the list of their apps, or when the server can't be
     * read.
     */
    fun load(context: Context): ArrayList<AppInfo>? {
        if (!SettingsPreferences.getMarketingConsentLevel(context)) return null
        return try {
            val installed = Utils.loadInstalledApps(context)
            val response = ApiClient(context).getRollbackApps(installed.mapNotNullTo(ArrayList()) { it.packagename })
            if (response.isError || response.json == null) return null
            val data = JSONObject(response.json!!).getJSONArray("data")
            (0 until data.length()).mapTo(ArrayList()) { i ->
                AppInfo.fromJSONObject(data.getJSONObject(i)).also { appInfo ->
                    appInfo.isIgnored = installed.any { it.packagename == appInfo.packagename && it.ignoreUpdates == 1 }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
