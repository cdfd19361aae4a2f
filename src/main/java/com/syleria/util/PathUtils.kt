/*
 * Resolves the directory for downloaded apps, preferring a path saved in settings and otherwise
 * building one under the external storage root from the app's name string.
 */
package com.syleria.util

import android.content.Context
import android.os.Environment
import com.syleria.R
import com.syleria.activities.SettingsPreferences

@Deprecated("20221110 Eliminar cuando el directorio Sample Market caiga en desuso.",
    ReplaceWith("false"))
class PathUtils {
    fun buildDefaultPath(context: Context): String {
        return Environment.getExternalStorageDirectory().absolutePath + getAppFolderName(context)
    }

    fun getAppFolderName(context: Context): String {
        // The leading and trailing slashes let it join the storage root, which has no trailing
        // slash, and make the result end in "/".
        return "/" + context.getString(R.string.app_name) + "/Apps/"
    }

    fun getPathDownloads(context: Context): String {
        val savedPath: String? = SettingsPreferences.getDownloadPath(context)
        // Only a null preference falls back to the default.
        return savedPath ?: buildDefaultPath(context)
    }
}
