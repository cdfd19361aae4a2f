package com.syleria.tasks

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.syleria.UptodownApp
import com.syleria.listeners.AppInfoCallback
import com.syleria.models.AppInfo
import com.syleria.util.ApiClient
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loads an app's details from the server in the given scope and hands them to the callback on the
 * main thread: the app, or the status code of a failed answer (0 without one).
 */
class AppDetailsTask(context: Context, appId: Int, callback: AppInfoCallback, scope: LifecycleCoroutineScope) {
    init {
        val appContext = context.applicationContext
        scope.launch {
            var code = 0
            val appInfo = withContext(UptodownApp.ioDispatcher) {
                try {
                    val response = ApiClient(appContext).getProgram(appId)
                    code = response.statusCode
                    if (response.isError || response.json == null) null
                    else AppInfo().apply { addDataFromJSONObject(JSONObject(response.json!!).getJSONObject("data")) }
                } catch (e: Exception) {
                    null
                }
            }
            if (appInfo != null) callback.onAppInfoLoaded(appInfo) else callback.onError(code)
        }
    }
}
