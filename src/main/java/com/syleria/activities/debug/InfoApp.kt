/*
 * Shows the title and package details of the installed app whose package name arrives in the
 * "AppIndex" extra. onCreate reads the package once, with its requested permissions, and joins the
 * detail lines into one text. An unknown package leaves only its name as the title.
 */
package com.syleria.activities.debug

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.pm.PackageInfoCompat
import com.syleria.activities.BaseActivity
import com.syleria.databinding.InfoAppBinding
import java.util.Date

/**
 * Debug screen: the package details of an installed app ("AppIndex": its package name).
 */
class InfoApp : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = InfoAppBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without the extra the layout stays empty and nothing is looked up.
        val packagename = intent.getStringExtra("AppIndex") ?: return
        try {
            val info = packageManager.getPackageInfo(packagename, PackageManager.GET_PERMISSIONS)
            val app = info.applicationInfo!!
            binding.infoAppTituloTv.text = app.loadLabel(packageManager)
            // Permissions are comma-joined, and an app that requests none shows an empty list; the
            // version line pairs name and long code, e.g. name "x" and code 7 give "version: x
            // (7)".
            binding.infoAppDetallesTv.text = listOf(
                "package: " + info.packageName,
                "version: " + info.versionName + " (" + PackageInfoCompat.getLongVersionCode(info) + ")",
                "target sdk: " + app.targetSdkVersion,
                "source: " + app.sourceDir,
                "data: " + app.dataDir,
                "installed: " + Date(info.firstInstallTime),
                "updated: " + Date(info.lastUpdateTime),
                "installer: " + packageManager.getInstallerPackageName(packagename),
                "permissions: " + (info.requestedPermissions?.joinToString(", ") ?: "")
            ).joinToString("\n")
        } catch (e: PackageManager.NameNotFoundException) {
            binding.infoAppTituloTv.text = packagename
        }
    }
}
