package com.syleria.listener

import com.syleria.models.AppInfo

/**
 * Receives the app found for a package name, or null when the server doesn't know it.
 */
interface AsyncTaskGetProgramByPackagenameListener {
    fun onAppInfoReceived(appInfo: AppInfo?)
}
