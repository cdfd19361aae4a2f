package com.syleria.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.ResultReceiver
import android.provider.OpenableColumns
import androidx.core.content.pm.PackageInfoCompat
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.models.App
import com.syleria.models.Update
import com.syleria.services.DownloadApkService
import com.syleria.services.DownloadUpdatesService
import com.syleria.tv.ui.activity.TvMainActivity
import com.syleria.tv.ui.activity.TvMyDownloadsActivity
import com.syleria.tv.ui.fragment.TvMyDownloadsFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale

/**
 * App-wide state and helpers: the receivers through which services report to the visible screen,
 * the installed apps, the downloaded files and a few formatters.
 */
object Utils {
    /** Download progress of DownloadApkService (codes 200-203). */
    @JvmField
    var downloadApkReceiver: ResultReceiver? = null

    /** Install and uninstall status of InstallerActivity (codes 301-307). */
    @JvmField
    var statusMessenger: ResultReceiver? = null

    /** Progress of DownloadUpdatesService (codes 100-105). */
    @JvmField
    var resultReceiver: ResultReceiver? = null

    @JvmField
    val activityStack: MutableList<Activity> = Collections.synchronizedList(ArrayList())

    @JvmField
    var headerHeight = 0

    /** The package a screen handed to the installer, until the installer returns. */
    @JvmField
    var installingPackage: String? = null

    /** The package being installed silently, and its version code. */
    @JvmField
    var pendingInstallPackage: String? = null

    @JvmField
    var pendingInstallVersionCode = 0

    @JvmField
    var pendingDeletePackage: String? = null

    /** Taps on the version entry of the settings; five turn debug mode on. */
    @JvmField
    var debugCounter = 0

    @JvmStatic
    val isDebugMode: Boolean
        get() = debugCounter > 4

    private var cachedInstalledApps: ArrayList<App>? = null

    /**
     * Without the maker's certificate hash, which this build doesn't hold, no signature passes.
     */
    private val MAKER_CERTIFICATE_SHA256: String? = null

    /**
     * The context in the language chosen in the settings, if one was.
     */
    @JvmStatic
    fun localized(context: Context): Context {
        val language = com.syleria.activities.SettingsPreferences.getLanguage(context)
        return if (language != null) ContextWrapper.wrap(context, Locale(language)) else context
    }

    @JvmStatic
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

    @JvmStatic
    fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var size = bytes.toDouble()
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.getDefault(), "%.1f %s", size, units[unit])
    }

    @JvmStatic
    fun formatDownloads(downloads: Int): String = String.format(Locale.getDefault(), "%,d", downloads)

    @JvmStatic
    fun getXapkDir(context: Context): String = File(context.getExternalFilesDir(null), "xapk").absolutePath

    @JvmStatic
    fun getFileNameFromUri(uri: Uri, context: Context): String? {
        if ("content" == uri.scheme) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) return it.getString(0)
            }
        }
        return uri.lastPathSegment
    }

    /**
     * The .apk and .xapk files in the download folder.
     */
    @JvmStatic
    fun getDownloadedFiles(context: Context): ArrayList<File> = appFiles(File(PathUtils().getPathDownloads(context)))

    @JvmStatic
    fun getArrayAppFilesFromDeviceDownloads(): ArrayList<File> =
        appFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))

    private fun appFiles(dir: File): ArrayList<File> {
        val files = dir.listFiles { f -> f.isFile && (f.name.endsWith(".apk") || f.name.endsWith(".xapk")) }
        return ArrayList(files?.sortedBy { it.name } ?: emptyList())
    }

    @JvmStatic
    fun deleteDownloadedFile(context: Context, fileName: String?) {
        if (fileName != null) File(PathUtils().getPathDownloads(context), fileName).delete()
    }

    @JvmStatic
    fun downloadExists(context: Context, fileName: String?): Boolean =
        fileName != null && File(PathUtils().getPathDownloads(context), fileName).exists()

    @JvmStatic
    fun hasEnoughSpace(context: Context, fileName: String?): Boolean =
        File(PathUtils().getPathDownloads(context)).usableSpace > 1024 * 1024

    @JvmStatic
    fun isUpdateDownloaded(context: Context, packagename: String?): Boolean {
        val db = DatabaseHelper.getInstance(context)
        db.open()
        val update = db.getUpdate(packagename)
        db.close()
        // A partial file left by a broken download is not downloaded: it is resumed.
        return update?.fileName != null && update.downloading == 0 && downloadExists(context, update.fileName) &&
            context.packageManager.getPackageArchiveInfo(File(PathUtils().getPathDownloads(context), update.fileName).path, 0) != null
    }

    /**
     * The backup folder, ending in a separator.
     */
    @JvmStatic
    fun getPathBackup(context: Context): String = PathUtils().getPathDownloads(context) + "Backups/"

    @JvmStatic
    fun isAppDisabled(context: Context, packagename: String): Boolean = try {
        !context.packageManager.getApplicationInfo(packagename, 0).enabled
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Deletes the downloaded update files of installed apps that no longer have a pending update;
     * the files the user downloaded (with a row in the downloads table) stay.
     */
    @JvmStatic
    fun limpiarDirUpdates(context: Context) {
        val db = DatabaseHelper.getInstance(context)
        db.open()
        val pending = db.getUpdates().map { it.fileName }
        val installed = loadInstalledApps(context).mapNotNull { it.packagename }
        for (file in getDownloadedFiles(context)) {
            val isUpdateFile = installed.any { file.name.matches(Regex(Regex.escape(it) + "\\d+\\.apk")) }
            if (isUpdateFile && file.name !in pending && db.getDownload(file.name) == null) file.delete()
        }
        db.close()
    }

    /**
     * The pending updates that aren't ignored, as the database holds them now.
     */
    @JvmStatic
    fun getNumUpdatesAvailable(context: Context): Int {
        val db = DatabaseHelper.getInstance(context)
        db.open()
        val updates = db.getUpdates()
        db.close()
        return updates.count { it.ignoreVersion == 0 }
    }

    /**
     * Nothing keeps the updates in memory: the screens count them from the database each time.
     */
    @JvmStatic
    fun setCachedUpdates(updates: ArrayList<Update>?) {
    }

    /**
     * Has the home count the pending updates again.
     */
    @JvmStatic
    fun refreshUpdates(context: Context) {
        val home = activityStack.lastOrNull { it is TvMainActivity } as TvMainActivity?
        home?.runOnUiThread { home.refreshUpdates() }
    }

    @JvmStatic
    fun onInstallServiceDestroyed(context: Context) = refreshUpdates(context)

    /**
     * Nothing keeps the downloads in memory: the downloads screen lists the folder each time.
     */
    @JvmStatic
    fun setDownloadList(files: ArrayList<File>?) {
    }

    /**
     * Has an open downloads screen list the download folder again.
     */
    @JvmStatic
    fun refreshDownloads(context: Context) {
        val screen = activityStack.lastOrNull { it is TvMyDownloadsActivity } as TvMyDownloadsActivity?
        val fragment = screen?.supportFragmentManager?.findFragmentById(R.id.tv_my_downloads_fragment) as TvMyDownloadsFragment?
        if (fragment != null) CoroutineScope(UptodownApp.ioDispatcher).launch { fragment.loadDownloadedFiles() }
    }

    @JvmStatic
    fun getCachedInstalledApps(): ArrayList<App>? = cachedInstalledApps

    /**
     * The apps installed on the device, joined with what the database keeps of each, which it
     * stores for the ones it didn't know.
     */
    @JvmStatic
    fun loadInstalledApps(context: Context): ArrayList<App> {
        val pm = context.packageManager
        val db = DatabaseHelper.getInstance(context)
        db.open()
        val apps = ArrayList<App>()
        val updates = db.getUpdates().associateBy({ it.packageName }, { it.versionCode?.toLongOrNull() })
        for (info in pm.getInstalledPackages(PackageManager.GET_SIGNATURES)) {
            val appInfo = info.applicationInfo ?: continue
            val app = App()
            app.packagename = info.packageName
            app.name = appInfo.loadLabel(pm).toString()
            app.versionName = info.versionName
            app.versionCode = PackageInfoCompat.getLongVersionCode(info).toString()
            app.md5signature = info.signatures?.firstOrNull()?.let { hash("MD5", it.toByteArray()) }
            app.isSystemApp = appInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0
            app.setSourceDir(appInfo.sourceDir)
            val stored = db.getApp(info.packageName)
            // Outdated only while a stored update is newer than what is installed.
            val update = updates[info.packageName]
            if (update != null && update > PackageInfoCompat.getLongVersionCode(info)) app.status = App.Status.OUTDATED
            if (stored != null) {
                app.exclude = stored.exclude
                app.ignoreUpdates = stored.ignoreUpdates
                app.detailUrl = stored.detailUrl
                app.updateVersion = stored.updateVersion
                app.updateSize = stored.updateSize
                app.updateFile = stored.updateFile
            }
            db.updateApp(app)
            apps.add(app)
        }
        db.close()
        cachedInstalledApps = apps
        return apps
    }

    /**
     * After an older version is downloaded, the app's updates are ignored so they don't replace it.
     */
    @JvmStatic
    fun markOldVersionDownloaded(context: Context, packagename: String?) {
        val db = DatabaseHelper.getInstance(context)
        db.open()
        db.getApp(packagename)?.let {
            it.ignoreUpdates = 1
            db.updateApp(it)
        }
        db.close()
    }

    @JvmStatic
    fun getAppsJson(apps: ArrayList<App>): String {
        val array = JSONArray()
        for (app in apps) {
            array.put(JSONObject().put("packagename", app.packagename).put("versioncode", app.versionCode)
                .put("versionname", app.versionName).put("md5", app.md5signature).put("name", app.name))
        }
        return array.toString()
    }

    /**
     * An update check waits while downloads run.
     */
    @JvmStatic
    fun isBusy(context: Context): Boolean =
        DownloadApkService.isDownloading() || DownloadUpdatesService.isRunning() || UptodownApp.isTracking()

    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = manager?.activeNetworkInfo
        return info != null && info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
    }

    /**
     * Installed APKs are uploaded to the server only over Wi-Fi.
     */
    @JvmStatic
    fun canUploadApks(context: Context): Boolean = isWifiConnected(context)

    /**
     * Drops the installed apps kept in memory, once an update check is over or apps were installed
     * or uninstalled.
     */
    @JvmStatic
    fun cleanUp(context: Context) {
        cachedInstalledApps = null
    }

    /**
     * Back from the system installer (1123) or uninstaller (1001): the package is no longer shown
     * as installing, and the installed apps are read again.
     */
    @JvmStatic
    fun onInstallerResult(context: Context, requestCode: Int) {
        if (requestCode == 1123) {
            installingPackage = null
        }
        if (requestCode == 1123 || requestCode == 1001) {
            cleanUp(context)
        }
    }

    @JvmStatic
    fun isSignatureValid(info: PackageInfo): Boolean {
        val signatures = info.signatures ?: return false
        return MAKER_CERTIFICATE_SHA256 != null &&
            signatures.any { hash("SHA-256", it.toByteArray()).equals(MAKER_CERTIFICATE_SHA256, ignoreCase = true) }
    }

    private fun hash(algorithm: String, bytes: ByteArray): String =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
}
