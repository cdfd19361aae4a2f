/*
 * Shows the app's settings screen and owns the one shared-preferences file behind it. The activity
 * hosts SettingsFragment, which inflates the XML preference tree into that file. The fragment then
 * adds, removes or disables entries depending on UptodownApp flags, stored device flags and the
 * debug counter, and wires click and change listeners that open other screens. The companion
 * object offers typed getters and setters over the same file, so code outside this screen reads
 * what the user picks here. The companion flag resultChanged links fragment and activity: a
 * language change sets it, and finish() turns it into result code 1003; finish() also reports a
 * ConfigManager that differs from the one made in onCreate.
 */
package com.syleria.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.provider.Settings
import android.view.MenuItem
import android.widget.Toast
import androidx.documentfile.provider.DocumentFile
import com.syleria.UptodownApp
import com.syleria.activities.debug.Console
import com.syleria.lite.R
import com.syleria.models.ApiRequestParams
import com.syleria.models.ConfigManager
import com.syleria.util.DatabaseHelper
import com.syleria.util.PathUtils
import com.syleria.util.StorageUtils
import com.syleria.util.Utils
import java.io.File
import java.util.Locale

class SettingsPreferences : PreferenceActivity() {
    /**
     * Snapshot taken in onCreate; finish() compares a fresh ConfigManager against it to tell
     * whether anything it covers changed while the screen was open.
     */
    private var sessionHelper: ConfigManager? = null
    /**
     * Matched in onActivityResult, where the parameter of the same name shadows it, hence
     * this.requestCode there.
     */
    private val requestCode = 42

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context here, before onCreate, means every string and resource this
        // activity and its fragment load comes through the context returned by Utils.localized.
        super.attachBaseContext(Utils.localized(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val actionBar = this.actionBar
        // Shows the up arrow whose android.R.id.home click is handled in onOptionsItemSelected.
        actionBar?.setDisplayHomeAsUpEnabled(true)

        sessionHelper = ConfigManager(this)
        // replace, rather than add, removes any fragment already in the content container, so a
        // recreated activity does not end up with two settings lists.
        fragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            android.R.id.home -> {
                // Going back runs finish(), so the up arrow gets the same result code and session
                // check as the back key.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)

        }
    }

    override fun finish() {
        // resultChanged is set only by applyLanguage, so the caller receives 1003 only after a
        // language change made in this screen.
        if (resultChanged) {
            setResult(1003)
        }
        //Session
        val tempSession = ConfigManager(this)
        // Request parameters are loaded and notifyChanged is called only when the fresh
        // ConfigManager differs from the onCreate snapshot, so an unchanged session costs no extra
        // work.
        if (!tempSession.isSameAs(sessionHelper)) {
            val params = ApiRequestParams()
            params.load(this)
            tempSession.notifyChanged(this, params)
        }
        super.finish()
        // Must follow super.finish() so it replaces the default closing animation.
        overridePendingTransition(R.anim.fade_in, R.anim.right_to_left_out)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick with code 42 fails this test too and goes to super, like any other
        // request code.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val treeUri = data.data
                if (treeUri != null) {
                    DocumentFile.fromTreeUri(this, treeUri)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Persisting the read and write grants on the picked tree keeps access to
                        // it after the process restarts; without this the grant lasts only while
                        // the app runs.
                        contentResolver.takePersistableUriPermission(
                            treeUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    class SettingsFragment : PreferenceFragment() {
        /**
         * The notifications checkbox listener dereferences this with !!; that holds because
         * onCreate assigns it before the user can tap anything.
         */
        private var notificationFrequency: ListPreference? = null
        /**
         * Kept even while removed from the screen, so the version click can add it back once debug
         * mode is on.
         */
        private var consolePreference: Preference? = null

        /**
         * Parallel arrays: storageLabels[i] is the text shown and storagePaths[i] the value stored
         * for it; the last slot is always internal memory.
         */
        private var storageLabels: Array<String> = arrayOf()
        private var storagePaths: Array<String> = arrayOf()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Reset for each new fragment, so a 1003 result reflects only language changes made
            // since this screen opened.
            resultChanged = false
            // Must come before addPreferencesFromResource so the XML preferences read and write
            // the same file the companion accessors use, not the default preferences file.
            preferenceManager.sharedPreferencesName = SHARED_PREFERENCES_KEY

            addPreferencesFromResource(R.xml.settings_preferences)

            //Suggestions
            findPreference("suggestion").onPreferenceClickListener =
                object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        // Any failure to open the screen is swallowed, and the click still counts
                        // as handled.
                        try {
                            val i = Intent()
                            i.setClass(activity, Suggestions::class.java)
                            startActivity(i)
                            activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
                        } catch (e: Exception) {
                            e.message
                        }

                        return true
                    }
                }

            //Version
            val versionPreference: Preference = findPreference("version")
            // If the package info cannot be read, the summary keeps whatever the XML gave it.
            try {
                val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                versionPreference.summary =
                    getString(R.string.version, getString(R.string.app_name), pInfo.versionName, pInfo.versionCode.toString())
                // The device's ANDROID_ID is appended when the screen loads only once the counter
                // is above 4, that is after at least five counted version taps.
                if (Utils.debugCounter > 4) {
                    val deviceId = Settings.Secure.getString(
                        activity.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                    versionPreference.summary = versionPreference.summary.toString() + " id:" + deviceId
                }
            } catch (e: Exception) {
                e.message
            }

            // While debug mode is off, each tap adds one to Utils.debugCounter. The tap that finds
            // it at 4 appends the ANDROID_ID and then raises it to 5. Once Utils.isDebugMode is
            // true, taps no longer count; they show a toast and put the console entry back on the
            // root screen.
            versionPreference.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    if (Utils.debugCounter == 4) {
                        val deviceId = Settings.Secure.getString(
                            activity.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                        versionPreference.summary = versionPreference.summary.toString() + " id:" + deviceId
                    }
                    if (!Utils.isDebugMode) {
                        Utils.debugCounter++
                    } else {
                        Toast.makeText(activity, "Debug mode On", Toast.LENGTH_SHORT).show()
                        preferenceScreen.addPreference(consolePreference)
                    }
                    return true
                }
            }

            //Language
            val languagePref = findPreference("Language") as ListPreference
            languagePref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    // Returning true lets the new value be saved; applyLanguage may already have
                    // finished and restarted the activity by then.
                    applyLanguage(newValue.toString())
                    return true
                }
            }

            //Notifications
            val notificationPref = findPreference("recibir_notificaciones") as CheckBoxPreference
            notificationPref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    // Greys out the frequency list as soon as notifications are switched off and
                    // enables it again when they are switched on.
                    if (newValue is Boolean) {
                        notificationFrequency!!.isEnabled = newValue
                    }
                    return true
                }
            }

            notificationFrequency = findPreference("notifications_frecuency") as ListPreference
            // The starting state follows the stored flag; because getBooleanPref defaults to true,
            // the list starts enabled when the flag has never been written.
            notificationFrequency!!.isEnabled = isReceiveNotifications(activity)

            //SD Storage
            if (!UptodownApp.isGooglePlayVersion()) {
                // Starts as the raw stored path, or empty when unset, and is replaced by a label
                // if it matches one of the listed paths.
                var downloadPathSummary: String = getDownloadPath(activity) ?: ""

                val storageVolumes = StorageUtils.getStorageDevices(activity)


                // One slot per storage device plus one for internal memory; with two devices,
                // indices 0 and 1 hold the cards and index 2 holds internal memory.
                storageLabels = Array(storageVolumes.size + 1) { "" }
                storagePaths = Array(storageVolumes.size + 1) { "" }

                var i = 0
                while (i < storageVolumes.size) {
                    val label = StringBuilder(
                        getString(
                            R.string.sd_card_free,
                            Utils.formatSize(storageVolumes[i].freeSpace)
                        )
                    ).toString()
                    storageLabels[i] = label
                    storagePaths[i] = storageVolumes[i].path
                    // The comparison ignores case, so a stored path that differs from a listed one
                    // only in letter case still gets the SD-card label.
                    if (downloadPathSummary.equals(storagePaths[i], ignoreCase = true)) {
                        downloadPathSummary = getString(R.string.sd_card)
                    }
                    i++
                }
                // After the loop i equals storageVolumes.size, so this fills the final slot. The
                // path is the external storage directory joined to the app folder name with no
                // separator added here, and free space is measured at that same path.
                val theFile = Environment.getExternalStorageDirectory()
                val available = File(theFile.path + PathUtils().getAppFolderName(activity)).freeSpace
                storageLabels[i] =
                    getString(R.string.internal_memory_free, Utils.formatSize(available))
                val file = Environment.getExternalStorageDirectory()
                storagePaths[i] = file.path + PathUtils().getAppFolderName(activity)
                if (downloadPathSummary.equals(storagePaths[i], ignoreCase = true)) {
                    downloadPathSummary = getString(R.string.internal_memory)
                }

                val downloadPath = ListPreference(activity)
                downloadPath.key = "download_path"
                downloadPath.entries = storageLabels
                downloadPath.entryValues = storagePaths
                downloadPath.dialogTitle = getString(R.string.select_downloads_path)
                downloadPath.title = getString(R.string.download_path)
                downloadPath.summary = downloadPathSummary
                // The order value places this entry, built in code, among the ones declared in the
                // XML.
                downloadPath.order = 45
                downloadPath.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                        // Any value that matches no SD-card path, including the internal-memory
                        // path, is labelled internal memory.
                        var mDownloadPathSummary: String = getString(R.string.internal_memory)
                        // The last entry is the internal memory; the others are SD cards
                        for (i in 0 until storageLabels.size - 1) {
                            if (newValue.toString().equals(storagePaths[i], ignoreCase = true))
                                mDownloadPathSummary = getString(R.string.sd_card)
                        }
                        preference.summary = mDownloadPathSummary
                        return true
                    }
                }
                // Added to the root screen, not to a category.
                preferenceScreen.addPreference(downloadPath)
            }

            // Looked up in every build; removed below unless debug mode is on, while the field
            // keeps the reference for later.
            consolePreference = findPreference("consola")
            consolePreference!!.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val i = Intent()
                    i.setClass(activity, Console::class.java)
                    startActivity(i)
                    activity.overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)

                    return true
                }
            }
            if (!Utils.isDebugMode) {
                preferenceScreen.removePreference(consolePreference)
            }

            // When isGooglePlayVersion() is true, the auto-update and delete-APK switches stay
            // visible but cannot be changed.
            if (UptodownApp.isGooglePlayVersion()) {
                val autoUpdatesPreference: Preference =
                    findPreference("download_updates_auto")
                autoUpdatesPreference.isEnabled = false
                val deleteApkPreference: Preference = findPreference("delete_apk")
                deleteApkPreference.isEnabled = false
            }
            val privacyPolicy = findPreference("privacy_policy")
            privacyPolicy.onPreferenceClickListener =
                object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        val i = Intent()
                        i.setClass(activity, PrivacyPolicy::class.java)
                        startActivity(i)
                        activity.overridePendingTransition(
                            R.anim.left_to_right_in,
                            R.anim.fade_out
                        )

                        return true
                    }

                }
            val installApkRooted = findPreference("install_apk_rooted") as CheckBoxPreference
            val installRootedAsSystem =
                findPreference("install_apk_as_root_system") as CheckBoxPreference
            // Both root-install switches are removed from the "pc_downloads" category when
            // isGooglePlayVersion() is true, or on a non-tablet whose stored system_app flag is
            // false. For example, a phone where setSystemApp(true) was called keeps them, as long
            // as isGooglePlayVersion() is false.
            if (UptodownApp.isGooglePlayVersion() || (!UptodownApp.isTablet() && !isSystemApp(activity))) {
                val pc = this.preferenceScreen
                    .findPreference("pc_downloads") as PreferenceCategory
                pc.removePreference(installApkRooted)
                pc.removePreference(installRootedAsSystem)

            } else {
                installApkRooted.onPreferenceChangeListener =
                    object : Preference.OnPreferenceChangeListener {
                        override fun onPreferenceChange(
                            preference: Preference,
                            newValue: Any
                        ): Boolean {
                            if (newValue is Boolean) {
                                // Turning root installs on disables the auto-download-updates
                                // switch, and turning them off enables it again.
                                if (newValue) {
                                    val autoUpdates: Preference =
                                        findPreference("download_updates_auto")
                                    autoUpdates.isEnabled = false

                                    // If launching su fails, the error is only printed, and the
                                    // checkbox change is still accepted. Its input is closed, so
                                    // the shell ends once root is granted or refused.
                                    try {
                                        Runtime.getRuntime().exec("su").outputStream.close()

                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                } else {
                                    val autoUpdates: Preference =
                                        findPreference("download_updates_auto")
                                    autoUpdates.isEnabled = true
                                }
                            }
                            return true
                        }
                    }
                // Brings the auto-update switch in line with a root-install choice already stored,
                // because the change listener fires only on later changes.
                if (installApkRooted.isChecked) {
                    val autoUpdates: Preference =
                        findPreference("download_updates_auto")
                    autoUpdates.isEnabled = false
                }
                installRootedAsSystem.onPreferenceChangeListener =
                    object : Preference.OnPreferenceChangeListener {
                        override fun onPreferenceChange(
                            preference: Preference,
                            newValue: Any
                        ): Boolean {
                            if (newValue is Boolean) {
                                // Only switching this on is recorded; switching it off leaves
                                // user_asked_for_show_permissions as it was.
                                if (newValue) {
                                    setUserAskedForShowPermissions(activity, true)
                                }

                            }
                            return true
                        }
                    }
            }
            // Before Lollipop the animations switch is shown but disabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val animations: Preference = findPreference("animations")
                animations.isEnabled = false
            }
        }

        /**
         * Acts only when the chosen code differs, ignoring case, from the default locale's
         * language; with a default of "en", a choice of "EN" does nothing. On a change it sets
         * resultChanged, switches the app language, deletes the stored downloads and clears the
         * in-memory list. It then finishes and restarts this activity with its own intent.
         */
        private fun applyLanguage(language: String) {
            val currentLanguage = Locale.getDefault()
            if (currentLanguage == null || !currentLanguage.language.equals(
                    language,
                    ignoreCase = true
                )
            ) {
                resultChanged = true
                UptodownApp.changeLanguage(activity, language)

                // The database is opened, cleared and closed in a row, so it is released before
                // the activity restarts below.
                val downloadSql = DatabaseHelper.getInstance(activity)
                downloadSql.open()
                downloadSql.deleteDownloads()
                downloadSql.close()
                Utils.setDownloadList(null)

                //Reload activity
                activity.finish()
                activity.startActivity(activity.intent)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }

    companion object {
        private const val SHARED_PREFERENCES_KEY = "SettingsPreferences"
        /**
         * Lives in the companion object, so it is one value shared by the whole process, not one
         * per activity instance.
         */
        private var resultChanged = false

        fun getLanguage(context: Context): String? {
            return getStringPref(context, "Language")
        }

        fun isOnlyWifi(context: Context): Boolean {
            return getBooleanPref(context, "only_wifi")
        }

        fun isReceiveNotifications(context: Context): Boolean {
            return getBooleanPref(context, "recibir_notificaciones")
        }

        fun setReceiveNotifications(context: Context, value: Boolean) {
            putBooleanPref(context, "recibir_notificaciones", value)
        }

        /**
         * As with every string getter here, a key that has never been written gives null, through
         * getStringPref.
         */
        fun getNotificationFrequency(context: Context): String? {
            return getStringPref(context, "notifications_frecuency", "0")
        }

        fun setNotificationFrequency(context: Context, value: String) {
            putStringPref(context, "notifications_frecuency", value)
        }

        fun isDeleteApk(context: Context): Boolean {
            return getBooleanPref(context, "delete_apk")
        }

        fun setLanguage(context: Context, language: String) {
            putStringPref(context, "Language", language)
        }

        fun getDownloadPath(context: Context): String? {
            return getStringPref(context, "download_path")
        }

        fun setDownloadPath(context: Context, path: String) {
            putStringPref(context, "download_path", path)
        }

        fun isShowAlertLite(context: Context): Boolean {
            return getBooleanPref(context, "SHOW_ALERT_LITE")
        }

        fun setShowAlertLite(context: Context, value: Boolean) {
            putBooleanPref(context, "SHOW_ALERT_LITE", value)
        }

        /*
    * Download updates Automatically
    * */
        fun isDownloadUpdatesAuto(context: Context): Boolean {
            // Unset counts as true, because that is getBooleanPref's default.
            return getBooleanPref(context, "download_updates_auto")
        }

        fun setDownloadUpdatesAuto(context: Context, value: Boolean) {
            putBooleanPref(context, "download_updates_auto", value)
        }

        fun isInstallApkRooted(context: Context): Boolean {
            // An explicit false default, unlike the getters that rely on the default of true.
            return getBooleanPref(context, "install_apk_rooted", false)
        }

        fun isInstallApkAsRootSystem(context: Context): Boolean {
            return getBooleanPref(context, "install_apk_as_root_system", false)
        }

        fun setInstallApkAsRootSystem(context: Context, value: Boolean) {
            putBooleanPref(context, "install_apk_as_root_system", value)
        }

        fun isTutorialDone(context: Context): Boolean {
            return getBooleanPref(context, "tutorial_done", false)
        }

        fun setTutorialDone(context: Context, value: Boolean) {
            putBooleanPref(context, "tutorial_done", value)
        }

        fun isBestWeeklyFreeApp(context: Context): Boolean {
            return getBooleanPref(context, "best_weekly_free_app")
        }

        fun setBestWeeklyFreeApp(context: Context, value: Boolean) {
            putBooleanPref(context, "best_weekly_free_app", value)
        }

        fun getLastNotificationTimestamp(context: Context): String? {
            return getStringPref(context, "last_notification_timestamp")
        }

        fun setLastNotificationTimestamp(context: Context, timestamp: String) {
            putStringPref(context, "last_notification_timestamp", timestamp)
        }

        fun getRegistrationId(context: Context): String? {
            return getStringPref(context, "registration_id", "")
        }

        fun getOldRegistrationId(context: Context): String? {
            return getStringPref(context, "old_registration_id", "")
        }

        fun setRegIdSent(context: Context, value: Boolean) {
            // Unlike most accessors, this one and isRegIdSent reach the preferences with no try
            // around them, so a failure here reaches the caller.
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("RegIdSended", value)
            editor.apply()
        }

        fun isRegIdSent(context: Context): Boolean {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            // False when the key has never been written.
            return settings.getBoolean("RegIdSended", false)
        }

        fun clearOldRegistrationId(context: Context) {
            val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
            val editor = settings.edit()
            // After removal, getOldRegistrationId returns null, because getStringPref gives null
            // for absent keys.
            editor.remove("old_registration_id")
            editor.apply()
        }

        fun isSettingsUtdSent(context: Context): Boolean {
            return getBooleanPref(context, "settings_utd_sended", false)
        }

        fun setSettingsUtdSent(context: Context, value: Boolean) {
            putBooleanPref(context, "settings_utd_sended", value)
        }

        fun getUtoken(context: Context): String? {
            return getStringPref(context, "UTOKEN")
        }

        fun setUtoken(context: Context, value: String?) {
            putStringPref(context, "UTOKEN", value)
        }

        fun getApkToRollback(context: Context): String? {
            return getStringPref(context, "apk_to_rollback", null)
        }

        fun setApkToRollback(context: Context, value: String?) {
            putStringPref(context, "apk_to_rollback", value)
        }

        fun isAnimations(context: Context): Boolean {
            return getBooleanPref(context, "animations")
        }

        fun getLastCommentTitle(context: Context): String? {
            return getStringPref(context, "last_comment_title")
        }

        fun setLastCommentTitle(context: Context, title: String) {
            putStringPref(context, "last_comment_title", title)
        }

        fun getLastCommentText(context: Context): String? {
            return getStringPref(context, "last_comment_text")
        }

        fun setLastCommentText(context: Context, text: String) {
            putStringPref(context, "last_comment_text", text)
        }

        fun getLastCommentTimestamp(context: Context): String? {
            return getStringPref(context, "last_comment_timestamp")
        }

        fun setLastCommentTimestamp(context: Context, timestamp: String) {
            putStringPref(context, "last_comment_timestamp", timestamp)
        }

        fun isShowAlertOldVersions(context: Context): Boolean {
            return getBooleanPref(context, "show_alert_old_versions")
        }

        fun setShowAlertOldVersions(context: Context, value: Boolean) {
            putBooleanPref(context, "show_alert_old_versions", value)
        }

        fun isStatusCode526(context: Context): Boolean {
            return getBooleanPref(context, "is_status_code_526", false)
        }

        fun setStatusCode526(context: Context, value: Boolean) {
            putBooleanPref(context, "is_status_code_526", value)
        }

        fun getDateLimitStatusCode526(context: Context): String? {
            return getStringPref(context, "date_limit_status_code_526", null)
        }

        fun setDateLimitStatusCode526(context: Context, dateLimit: String) {
            putStringPref(context, "date_limit_status_code_526", dateLimit)
        }

        fun isShowDialogDeleteObb(context: Context): Boolean {
            return getBooleanPref(context, "show_dialog_delete_obb")
        }

        fun setShowDialogDeleteObb(context: Context, value: Boolean) {
            putBooleanPref(context, "show_dialog_delete_obb", value)
        }

        fun isDeviceRooted(context: Context): Boolean {
            return getBooleanPref(context, "device_rooted", false)
        }

        fun setDeviceRooted(context: Context, value: Boolean) {
            putBooleanPref(context, "device_rooted", value)
        }

        fun isSystemApp(context: Context): Boolean {
            return getBooleanPref(context, "system_app", false)
        }

        fun setSystemApp(context: Context, value: Boolean) {
            putBooleanPref(context, "system_app", value)
        }

        fun isUserAskedForShowPermissions(context: Context): Boolean {
            return getBooleanPref(context, "user_asked_for_show_permissions", false)
        }

        fun setUserAskedForShowPermissions(context: Context, value: Boolean) {
            putBooleanPref(context, "user_asked_for_show_permissions", value)
        }

        fun getFirstRunByVersion(context: Context): String? {
            return getStringPref(context, "first_run_by_version")
        }

        fun setFirstRunByVersion(context: Context, path: String) {
            putStringPref(context, "first_run_by_version", path)
        }
        fun isShowSystemApps(context: Context): Boolean {
            return getBooleanPref(context, "show_system_apps", false)
        }

        fun setShowSystemApps(context: Context, value: Boolean) {
            putBooleanPref(context, "show_system_apps", value)
        }

        /**
         * The base URL of the app's server.
         */
        fun getApiUrl(context: Context): String {
            // The bundled resource is used only when no api_url value is stored.
            return getStringPref(context, "api_url") ?: context.getString(R.string.api_url)
        }

        /**
         * Silent installs (root or system) go ahead without asking.
         */
        fun isAutoInstallEnabled(context: Context): Boolean {
            return getBooleanPref(context, "auto_install", false)
        }

        fun setAutoInstallEnabled(context: Context, value: Boolean) {
            putBooleanPref(context, "auto_install", value)
        }

        /**
         * The user has already answered whether silent installs may run.
         */
        fun isInstallPromptEnabled(context: Context): Boolean {
            return getBooleanPref(context, "install_prompt", false)
        }

        fun setInstallPromptEnabled(context: Context, value: Boolean) {
            putBooleanPref(context, "install_prompt", value)
        }

        fun isInstallUpdatesEnabled(context: Context): Boolean {
            return getBooleanPref(context, "install_updates")
        }

        fun isAutoUpdate(context: Context): Boolean {
            return getBooleanPref(context, "auto_update", false)
        }

        fun isBetaMode(context: Context): Boolean {
            return getBooleanPref(context, "beta_mode", false)
        }

        fun getDateLimit(context: Context): String? {
            return getStringPref(context, "date_limit")
        }

        fun setDateLimit(context: Context, dateLimit: String) {
            putStringPref(context, "date_limit", dateLimit)
        }

        fun setFirstTrackingSent(context: Context, value: Boolean) {
            putBooleanPref(context, "first_tracking_sent", value)
        }

        fun getApiConfigId(context: Context): String? {
            return getStringPref(context, "api_config_id")
        }

        fun getApiConfigDate(context: Context): String? {
            return getStringPref(context, "api_config_date")
        }

        fun setApiConfig(context: Context, configId: String?, configDate: String?) {
            // Passing null to SharedPreferences.Editor.putString removes the key, so calling this
            // with nulls clears both entries.
            putStringPref(context, "api_config_id", configId)
            putStringPref(context, "api_config_date", configDate)
        }

        fun isApiConfigReceived(context: Context): Boolean {
            // Depends on the id alone; a stored date without an id counts as not received.
            return getApiConfigId(context) != null
        }

        /**
         * Drops the server configuration held, so that it is fetched again.
         */
        fun updateApiConfig(context: Context) {
            setApiConfig(context, null, null)
        }

        fun getLastTimeNpgStableVersionsChecked(context: Context): String? {
            return getStringPref(context, "last_time_npg_stable_versions_checked")
        }

        fun setLastTimeNpgStableVersionsChecked(context: Context, time: String) {
            putStringPref(context, "last_time_npg_stable_versions_checked", time)
        }

        /**
         * The answer to the tracking-consent dialog: "1" agreed, "0" refused, null not asked yet.
         */
        fun getGdprTracking(context: Context): String? {
            return getStringPref(context, "gdpr_tracking")
        }

        fun setGdprTracking(context: Context, value: String) {
            putStringPref(context, "gdpr_tracking", value)
        }

        /**
         * The user agreed, in the privacy settings, to the uses of their data beyond update checks
         * (such as the rollback list); not until asked.
         */
        fun getMarketingConsentLevel(context: Context): Boolean {
            return getBooleanPref(context, "gdpr_marketing", false)
        }

        fun setMarketingConsentLevel(context: Context, value: Boolean) {
            putBooleanPref(context, "gdpr_marketing", value)
        }

        private fun getBooleanPref(
            context: Context,
            key: String,
            defaultValue: Boolean = true
        ): Boolean {
            // Gives defaultValue when the key is missing or reading throws; callers that pass no
            // default get true, so isOnlyWifi returns true on a fresh install.
            var result = defaultValue
            try {
                val settings =
                    context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                // A key stored with another type makes getBoolean throw, and the catch then leaves
                // the default in place.
                if (settings.contains(key)) {
                    result = settings.getBoolean(key, result)
                }
            } catch (_: Exception) {
            }

            return result
        }

        private fun putBooleanPref(context: Context, key: String, value: Boolean) {
            try {
                val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                val editor = settings.edit()
                editor.putBoolean(key, value)
                // apply() updates memory at once and writes to disk in the background, so a read
                // straight after sees the new value.
                editor.apply()
            } catch (e: Exception) {
                e.message
            }
        }

        private fun putStringPref(context: Context, key: String, value: String?) {
            try {
                val settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                val editor = settings.edit()
                // A null value removes the key, which is how setUtoken(null) and
                // setApkToRollback(null) clear their entries.
                editor.putString(key, value)
                editor.apply()
            } catch (e: Exception) {
                e.message
            }
        }

        private fun getStringPref(
            context: Context,
            key: String,
            defaultValue: String? = null
        ): String? {
            // An absent key or a read error gives null; defaultValue reaches getString only after
            // contains has found the key.
            var result: String? = null
            try {
                val settings =
                    context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                if (settings.contains(key)) {
                    result = settings.getString(key, defaultValue)
                }
            } catch (_: Exception) {
            }

            return result
        }
    }
}
