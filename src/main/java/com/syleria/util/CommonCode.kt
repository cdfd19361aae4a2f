package com.syleria.util

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.activities.SettingsPreferences

/**
 * Code the TV screens share.
 */
class CommonCode {
    /**
     * No initial button state: the detail screen works it out from the device.
     */
    val initialStatus = -1

    /**
     * The package name in a link: its "id" parameter (store links), else its last segment.
     */
    fun getPackagenameFromUri(uri: Uri): String? {
        return (if (uri.isHierarchical) uri.getQueryParameter("id") else null) ?: uri.lastPathSegment
    }

    /**
     * Asks whether the app may check for updates by sending the installed apps to the server,
     * until the user answers. Returns the dialog on screen, if any.
     */
    fun createAlertDialogGdprTracking(dialog: AlertDialog?, activity: Activity): AlertDialog? {
        if (SettingsPreferences.getGdprTracking(activity) != null || activity.isFinishing) {
            return null
        }
        if (dialog != null && dialog.isShowing) {
            return dialog
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.gdpr_tracking_title)
        builder.setMessage(R.string.gdpr_tracking_message)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.gdpr_accept) { d, _ ->
            SettingsPreferences.setGdprTracking(activity, "1")
            UptodownApp.startTracking()
            d.dismiss()
        }
        builder.setNegativeButton(R.string.gdpr_decline) { d, _ ->
            SettingsPreferences.setGdprTracking(activity, "0")
            d.dismiss()
        }
        val newDialog = builder.create()
        newDialog.show()
        return newDialog
    }
}
