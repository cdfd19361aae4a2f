/*
 * Routes an install request by file type and caller. Files ending in .xapk go to InstallerActivity
 * through a "realPath" extra. Other files are installed from file when the context is a
 * TvBaseActivity and otherwise started as a normal install. Uninstall needs an Activity context
 * and does nothing otherwise.
 */
package com.syleria.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syleria.activities.InstallerActivity
import com.syleria.tv.ui.activity.TvBaseActivity
import java.io.File

/**
 * Starts installs and uninstalls from the TV screens.
 */
class UptodownCore(private val context: Context) {

    fun launchInstallation(file: File) {
        if (file.name.endsWith(".xapk")) {
            context.startActivity(Intent(context, InstallerActivity::class.java).putExtra("realPath", file.absolutePath))
        } else if (context is TvBaseActivity) {
            InstallerActivity.installFromFile(context, file)
        } else {
            InstallerActivity.startInstall(context, file, false)
        }
    }

    fun launchUninstall(packagename: String) {
        if (context is Activity) {
            InstallerActivity.uninstall(context, packagename)
        }
    }
}
