package com.syleria.listeners

import com.syleria.models.AppInfo

/**
 * The answer of a lookup of an app's details: the app, or the server's status code.
 */
interface AppInfoCallback {
    fun onAppInfoLoaded(appInfo: AppInfo)
    fun onError(code: Int)
}
