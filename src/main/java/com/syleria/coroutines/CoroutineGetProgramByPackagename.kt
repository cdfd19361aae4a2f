/*
 * Construction starts the work, since the init block launches load on the IO dispatcher. load asks
 * ApiClient for the package and parses the reply only when it isn't an error, has a body, has
 * success 1 and has a data object. It then switches to the main dispatcher to deliver the result.
 * A null package name skips the request, and the listener gets null.
 */
package com.syleria.coroutines

import android.app.Activity
import com.syleria.UptodownApp
import com.syleria.listener.AsyncTaskGetProgramByPackagenameListener
import com.syleria.models.AppInfo
import com.syleria.util.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Looks an app up on the server by its package name and hands it to the listener, on the main
 * thread: null when the server doesn't know it.
 */
class CoroutineGetProgramByPackagename(
    private val activity: Activity,
    private val packagename: String?,
    private val listener: AsyncTaskGetProgramByPackagenameListener
) {
    init {
        CoroutineScope(UptodownApp.ioDispatcher).launch { load() }
    }

    private suspend fun load() {
        var appInfo: AppInfo? = null
        try {
            if (packagename != null) {
                val response = ApiClient(activity).getProgramByPackagename(packagename)
                if (!response.isError && response.json != null) {
                    val json = JSONObject(response.json!!)
                    if (json.optInt("success") == 1 && json.has("data")) {
                        appInfo = AppInfo.fromJSONObject(json.getJSONObject("data"))
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, including malformed JSON, is only printed, and the listener still gets
            // null.
            e.printStackTrace()
        }
        withContext(UptodownApp.mainDispatcher) {
            // A finishing activity gets no callback.
            if (!activity.isFinishing) listener.onAppInfoReceived(appInfo)
        }
    }
}
