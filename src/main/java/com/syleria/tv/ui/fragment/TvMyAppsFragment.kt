/*
 * Shows the device's installed apps in a five-column Leanback TV grid, in one of three modes
 * picked from the launching intent: all apps, only apps with a pending update, or rollback. Each
 * resume reloads the list on the IO dispatcher, filters it, marks apps whose stored update has a
 * higher versionCode and sorts it, then passes it to showApps on the main dispatcher. Clicking an
 * item either opens the old-versions screen or builds an options dialog whose rows depend on the
 * app's package, signature, status and debug mode. That dialog is kept in currentDialog so every
 * row handler can dismiss it, and each database access is wrapped in its own open and close.
 */
package com.syleria.tv.ui.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import androidx.lifecycle.lifecycleScope
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.activities.debug.InfoApp
import com.syleria.activities.SettingsPreferences
import com.syleria.core.UptodownCore
import com.syleria.core.UptodownCoreApplication
import com.syleria.coroutines.CoroutineShareApp
import com.syleria.listener.BackupListener
import com.syleria.models.App
import com.syleria.models.AppInfo
import com.syleria.models.Update
import com.syleria.tv.presenter.TvMyAppsPresenter
import com.syleria.tv.ui.activity.TvBaseActivity
import com.syleria.tv.ui.activity.TvOldVersionsActivity
import com.syleria.util.BackupAppUtil
import com.syleria.util.DatabaseHelper
import com.syleria.util.Utils
import com.syleria.util.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The two mode flags are set only in onCreate and are read afterwards by the title choice, the
 * list filter in loadAppList and the click listener.
 */
class TvMyAppsFragment : VerticalGridSupportFragment() {
    /**
     * Created and attached to the grid in onCreate; showApps dereferences it with !!, so showApps
     * must not run before onCreate.
     */
    private var adapter: ArrayObjectAdapter? = null

    /**
     * Set from the intent extra "updates". When true, loadAppList keeps only OUTDATED apps and the
     * title shows the updates string.
     */
    private var showUpdatesOnly: Boolean = false
    /**
     * Set from the intent extra "rollback". When true, clicks skip the options dialog and open
     * TvOldVersionsActivity. If both flags are true, the list is filtered to updates and clicks
     * still go to old versions.
     */
    private var showRollbackOnly: Boolean = false

    /**
     * Work launched here starts on the IO dispatcher and is cancelled when the fragment is
     * destroyed. Every path that touches views or the activity switches to the main dispatcher
     * first.
     */
    private val scope: CoroutineScope get() = lifecycleScope + UptodownApp.ioDispatcher
    /**
     * Applied to the VerticalGridPresenter in setupGrid, so it must be set before that call.
     */
    private val numColumns = 5
    /**
     * Holds the most recently created options or version-details dialog. Row handlers call
     * currentDialog!!.dismiss(), which relies on showAppOptions having stored and shown the dialog
     * before any row can be clicked. showVersionDetails overwrites this reference.
     */
    private var currentDialog: AlertDialog? = null


    /**
     * The adapter is attached before the grid presenter is set up. The mode flags are read before
     * the title is chosen, because the title depends on them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = TvMyAppsAdapter(TvMyAppsPresenter())
        setAdapter(adapter)

        // Without an activity no extras are read, so both flags stay false and the fragment shows
        // all apps.
        if (activity != null) {
            val extras = requireActivity().intent.extras
            if (extras != null) {
                // A missing key leaves the flag at false. Only a key that is present can turn a
                // mode on.
                if (extras.containsKey("updates")) {
                    showUpdatesOnly = extras.getBoolean("updates")
                }
                if (extras.containsKey("rollback")) {
                    showRollbackOnly = extras.getBoolean("rollback")
                }
            }
        }

        // If both flags are set, the updates title wins over the rollback title.
        if (showUpdatesOnly) {
            title = getString(R.string.updates)
        } else if (showRollbackOnly) {
            title = getString(R.string.rollback_title)
        } else {
            title = getString(R.string.mis_apps_title)
        }

        // The entrance transition is prepared only on a fresh creation, not when state is being
        // restored. setupGrid posts the matching startEntranceTransition call after 500 ms.
        if (savedInstanceState == null) {
            prepareEntranceTransition()
        }

        setupGrid()
    }

    /**
     * The list is rebuilt from scratch on every resume. This includes coming back from the
     * uninstall, old-versions or detail screens, so changes made there show up.
     */
    override fun onResume() {
        super.onResume()
        loadInstalledApps()
    }

    /**
     * Launches the backup action for the given application.
     *
     * @param appSelected The application selected to backup
     */
    private fun backupApk(appSelected: App) {
        // Every BackupListener callback below is empty, so this method reports no progress,
        // result, failure or lack of space to the UI. Any exception is printed and swallowed.
        try {
            context?.let { ctx ->
                val backupListener: BackupListener = object : BackupListener {
                    override fun backupStarted() {
                        // App backup started
                        // Not used here
                    }

                    override fun zipping() {
                        // App backup is zipping
                        // Not used here
                    }

                    override fun backupFinished(filename: String) {
                        // App backup finished
                        // Not used here
                    }

                    override fun backupFailed(errorMsg: String?) {
                        // App backup failed
                        // Not used here
                    }

                    override fun updateProgress(progress: Int) {
                        // Backup progress update
                        // Not used here
                    }

                    override fun notEnoughSpace() {
                        // Not enough space to complete the backup
                        // Not used here
                    }
                }
                val backupAppUtil = BackupAppUtil(backupListener)
                // From API 21, BackupAppUtil.backupApp picks the output itself. Below that, the
                // path is built by plain concatenation: backup dir + package + "_" + versionCode +
                // ".apk", for example "com.example_42.apk" appended to whatever string
                // getPathBackup returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    backupAppUtil.backupApp(ctx, appSelected)
                } else {
                    val backupDir = Utils.getPathBackup(ctx)
                    val backupFile =
                        backupDir + appSelected.packagename + "_" + appSelected.versionCode + ".apk"
                    backupAppUtil.backupApk(ctx, appSelected, backupFile)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Nothing is shown if the activity is gone or finishing. The dialog built here is not stored
     * in currentDialog.
     */
    private fun showMessage(msg: String) {
        val activity = activity
        if (activity != null && !activity.isFinishing) {
            val builder =
                AlertDialog.Builder(activity)
            builder.setMessage(msg)
            builder.setPositiveButton(
                android.R.string.ok
            ) { dialog, which -> dismissDialog(dialog, which)  }
            builder.setCancelable(true)
            builder.create().show()
        }
    }

    /**
     * The button index is ignored; any button simply dismisses the dialog.
     */
    private fun dismissDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Adds nothing to ArrayObjectAdapter; it only fixes the presenter type at construction.
     */
    private class TvMyAppsAdapter(presenter: TvMyAppsPresenter?) :
        ArrayObjectAdapter(presenter)

    /**
     * Clicks on items that are not App instances are ignored.
     */
    private inner class ItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ) {
            if (item is App) {
                // In rollback mode the whole App is passed as the "app" extra, and the same
                // slide-in and fade-out animation used elsewhere in this fragment is applied.
                if (showRollbackOnly) {
                    val intent = Intent(context, TvOldVersionsActivity::class.java)
                    intent.putExtra("app", item)
                    startActivity(intent)
                    activity?.overridePendingTransition(
                        R.anim.left_to_right_in,
                        R.anim.fade_out
                    )
                } else {
                    showAppOptions(item, itemViewHolder)
                }
            }
        }
    }

    /**
     * The dialog is rebuilt from the layout on every click. Each row is either wired up or hidden
     * together with its separator. mostrar becomes true once any row other than exclude is
     * enabled, and the dialog is shown only in that case.
     */
    private fun showAppOptions(appSelected: App?, itemViewHolder: Presenter.ViewHolder) {
        // Returns without a dialog when the fragment manager is missing or destroyed, or when no
        // app was passed.
        if (fragmentManager == null || requireFragmentManager().isDestroyed || appSelected == null) return
        val builder =
            AlertDialog.Builder(context)
        val inflater = layoutInflater
        val convertView = inflater.inflate(
            R.layout.dialogo_app_selected,
            null, false
        )
        var mostrar = false
        val tvTitle =
            convertView.findViewById<TextView>(R.id.tv_title_das)
        tvTitle.typeface = UptodownCoreApplication.tfRobotoBold
        tvTitle.text = appSelected.name

        //Ver ficha
        val tvVerFicha =
            convertView.findViewById<TextView>(R.id.tv_ver_ficha)
        // The detail row needs both packagename and md5signature, because fetchAndShowAppDetail
        // looks up the app's id from exactly those two values.
        if (appSelected.packagename != null && appSelected.md5signature != null) {
            mostrar = true
            tvVerFicha.typeface = UptodownCoreApplication.tfRobotoLight
            tvVerFicha.setOnClickListener {
                try {
                    // openAppDetail only launches a coroutine, so the dialog is dismissed right
                    // away while the network lookup runs.
                    openAppDetail(appSelected, itemViewHolder)
                    currentDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            tvVerFicha.visibility = View.GONE
            convertView.findViewById<View>(R.id.separador2).visibility = View.GONE
        }

        //launch app
        val tvLaunch =
            convertView.findViewById<TextView>(R.id.tv_ejecutar)
        val tvUninstall =
            convertView.findViewById<TextView>(R.id.tv_desinstalar)
        // For this app's own package, compared case-insensitively, and also when there is no
        // context, the launch and uninstall rows are hidden together with their separators.
        if (context == null || requireContext().packageName.equals(
                appSelected.packagename,
                ignoreCase = true
            )
        ) {
            tvLaunch.visibility = View.GONE
            convertView.findViewById<View>(R.id.separador1).visibility = View.GONE
            tvUninstall.visibility = View.GONE
            convertView.findViewById<View>(R.id.separador3).visibility = View.GONE
        } else {
            mostrar = true
            tvLaunch.typeface = UptodownCoreApplication.tfRobotoLight
            tvLaunch.setOnClickListener {
                try {
                    if (appSelected.packagename != null) {
                        var intent: Intent? = null
                        // From API 21 the Leanback launch intent is preferred, and the regular
                        // launcher intent is used only when that lookup returns null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            intent =
                                requireContext().packageManager.getLeanbackLaunchIntentForPackage(
                                    appSelected.packagename!!
                                )
                        }
                        // Fall back to the regular launcher intent
                        if (intent == null) {
                            intent =
                                requireContext().packageManager.getLaunchIntentForPackage(
                                    appSelected.packagename!!
                                )
                        }

                        // If neither lookup finds an intent, startActivity throws. The catch
                        // prints the error and skips the dismiss call, so the dialog stays open.
                        startActivity(intent)
                    }
                    currentDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // System apps get no uninstall row, even though they can still have a launch row.
            if (!appSelected.isSystemApp) {
                tvUninstall.typeface = UptodownCoreApplication.tfRobotoLight
                tvUninstall.setOnClickListener {
                    try {
                        if (appSelected.packagename != null) {
                            // The package name is handed to UptodownCore.launchUninstall. The grid
                            // itself is refreshed only by the reload on the next onResume.
                            val core = UptodownCore(requireContext())
                            core.launchUninstall(appSelected.packagename!!)
                        }
                        currentDialog!!.dismiss()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                tvUninstall.visibility = View.GONE
            }
        }

        //App info
        if (Utils.isDebugMode) {
            tvLaunch.text = "--Info App--"
            tvLaunch.setOnClickListener {
                if (appSelected.packagename != null) {
                    val intentInfo = Intent(context, InfoApp::class.java)
                    intentInfo.putExtra("AppIndex", appSelected.packagename)
                    startActivity(intentInfo)
                    activity?.overridePendingTransition(
                        R.anim.left_to_right_in,
                        R.anim.fade_out
                    )
                }
                currentDialog!!.dismiss()
            }
            tvLaunch.visibility = View.VISIBLE
            convertView.findViewById<View>(R.id.separador1).visibility = View.VISIBLE
            mostrar = true
        }

        //Share
        val tvShare =
            convertView.findViewById<TextView>(R.id.tv_share)
        // Sharing needs detailUrl, so apps without one get no share row.
        if (appSelected.detailUrl != null) {
            mostrar = true
            tvShare.typeface = UptodownCoreApplication.tfRobotoLight
            tvShare.setOnClickListener {
                try {
                    // Building CoroutineShareApp with the activity and app is the whole share
                    // action here; no result is read back.
                    CoroutineShareApp(requireActivity(), appSelected)
                    currentDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            tvShare.visibility = View.GONE
            convertView.findViewById<View>(R.id.separador4).visibility = View.GONE
        }

        //Old versions (rollback)
        val tvOldVersions =
            convertView.findViewById<TextView>(R.id.tv_old_versions)
        // Old versions are offered for every app except this app's own package, and only when a
        // context exists.
        if (context != null && !requireContext().packageName.equals(
                appSelected.packagename,
                ignoreCase = true
            )
        ) {
            tvOldVersions.typeface = UptodownCoreApplication.tfRobotoLight
            tvOldVersions.setOnClickListener {
                val intent = Intent(context, TvOldVersionsActivity::class.java)
                intent.putExtra("app", appSelected)
                startActivity(intent)
                activity?.overridePendingTransition(
                    R.anim.left_to_right_in,
                    R.anim.fade_out
                )
                currentDialog!!.dismiss()
            }
        } else {
            tvOldVersions.visibility = View.GONE
            convertView.findViewById<View>(R.id.separador5).visibility = View.GONE
        }

        val tvExclude =
            convertView.findViewById<TextView>(R.id.tv_excluir)
        // An exclude value of 0 shows the exclude label; any other value shows include.
        if (appSelected.exclude == 0) {
            tvExclude.text = getString(R.string.exclude)
        } else {
            tvExclude.text = getString(R.string.include)
        }

        tvExclude.typeface =
            UptodownCoreApplication.tfRobotoLight
        // This toggles exclude on the App object, which is the same object held by the adapter.
        // Excluding also forces status to UPDATED, deletes the stored update and clears the
        // updates directory. Including only resets the flag; the status is recomputed on the next
        // load.
        tvExclude.setOnClickListener {
            currentDialog!!.dismiss()
            val db =
                DatabaseHelper.getInstance(context)
            db.open()
            if (appSelected.exclude == 0) {
                appSelected.exclude = 1
                appSelected.status = App.Status.UPDATED
                db.deleteUpdate(appSelected.packagename)
                Utils.limpiarDirUpdates(requireContext())
            } else {
                appSelected.exclude = 0
            }
            db.updateApp(appSelected)
            db.close()
        }


        // Update
        val tvCheckForUpdate =
            convertView.findViewById<TextView>(R.id.tv_comprobar)
        val tvUpdateDetails =
            convertView.findViewById<TextView>(R.id.tv_version_details)
        // The update rows (check, details, ignore) exist only for apps that sortApps marked
        // OUTDATED.
        if (appSelected.status == App.Status.OUTDATED) {
            tvCheckForUpdate.typeface = UptodownCoreApplication.tfRobotoLight
            // Resets the stored update's downloading and progress to 0, deletes its downloaded
            // file and restarts tracking through UptodownApp.
            tvCheckForUpdate.setOnClickListener {
                try {
                    // Reset the download state and remove the downloaded file
                    val dbManager =
                        DatabaseHelper.getInstance(context)
                    dbManager.open()
                    val appUpdate = dbManager.getUpdate(appSelected.packagename)
                    appUpdate.downloading = 0
                    appUpdate.progress = 0
                    dbManager.updateUpdate(appUpdate)
                    dbManager.close()
                    Utils.deleteDownloadedFile(requireContext(), appUpdate.fileName)
                    startTracking()
                    currentDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            tvUpdateDetails.typeface = UptodownCoreApplication.tfRobotoLight
            // Resets the same download fields as the check row, then opens the version-details
            // dialog, which replaces currentDialog.
            tvUpdateDetails.setOnClickListener {
                try {
                    currentDialog!!.dismiss()
                    val dbManager =
                        DatabaseHelper.getInstance(context)
                    dbManager.open()
                    val appUpdate = dbManager.getUpdate(appSelected.packagename)
                    appUpdate.downloading = 0
                    appUpdate.progress = 0
                    dbManager.updateUpdate(appUpdate)
                    dbManager.close()
                    showVersionDetails(appSelected, appUpdate)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            convertView.findViewById<View>(R.id.separador8).visibility = View.VISIBLE

            //Ignore version
            val tvIgnoreVersion =
                convertView.findViewById<TextView>(R.id.tv_ignore_version)
            tvIgnoreVersion.visibility = View.VISIBLE
            tvIgnoreVersion.typeface = UptodownCoreApplication.tfRobotoLight
            // The stored update is read once while the dialog is built, only to choose the label.
            // A missing update is treated like a non-ignored one.
            val db =
                DatabaseHelper.getInstance(context)
            db.open()
            val update = db.getUpdate(appSelected.packagename)
            db.close()
            if (update?.ignoreVersion == 1) {
                tvIgnoreVersion.setText(R.string.update_ignored)
            } else {
                tvIgnoreVersion.setText(R.string.ignore_this_update)
            }
            // Flips ignoreVersion between 1 and 0. In either direction it deletes the downloaded
            // file and restarts tracking.
            tvIgnoreVersion.setOnClickListener {
                try {
                    currentDialog!!.dismiss()
                    val db2 =
                        DatabaseHelper.getInstance(context)
                    db2.open()
                    val update2 = db2.getUpdate(appSelected.packagename)
                    if (update2.ignoreVersion == 1) {
                        update2.ignoreVersion = 0
                    } else {
                        update2.ignoreVersion = 1
                    }
                    db2.updateUpdate(update2)
                    db2.close()
                    Utils.deleteDownloadedFile(requireContext(), update2.fileName)
                    startTracking()
                    currentDialog!!.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            mostrar = true
        } else {
            tvCheckForUpdate.visibility = View.GONE
            convertView.findViewById<View>(R.id.separador6).visibility = View.GONE
            tvUpdateDetails.visibility = View.GONE
            convertView.findViewById<View>(R.id.separador7).visibility = View.GONE
        }


        //Backup
        if (appSelected.packagename != null) {
            val tvBackup =
                convertView.findViewById<TextView>(R.id.tv_backup)
            tvBackup.visibility = View.VISIBLE
            tvBackup.typeface = UptodownCoreApplication.tfRobotoLight
            tvBackup.setOnClickListener {
                try {
                    currentDialog!!.dismiss()
                    // The dialog is dismissed before the backup coroutine starts, so the dialog is
                    // not kept open while the backup runs.
                    backupAppAsync(appSelected)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            mostrar = true
        }

        // Setting up the exclude row does not set mostrar, so an app with no other usable row gets
        // no dialog at all.
        if (mostrar) {
            builder.setView(convertView)
            currentDialog = builder.create()
            currentDialog!!.show()
        }
    }

    /**
     * Builds a read-only dialog comparing installed and update versions. Each version is formatted
     * as name(code), for example "1.2(12)". The size goes through Utils.formatSize, and the dialog
     * is stored in currentDialog.
     */
    private fun showVersionDetails(
        appSelected: App,
        appUpdate: Update
    ) {
        val builder =
            AlertDialog.Builder(context)
        val inflater = layoutInflater
        val convertView = inflater.inflate(
            R.layout.version_details_v2,
            null, false
        )
        val tvTitle =
            convertView.findViewById<TextView>(R.id.tv_title_vd)
        tvTitle.typeface = UptodownCoreApplication.tfRobotoLight
        val tvLabelAppName =
            convertView.findViewById<TextView>(R.id.tv_label_app_name_vd)
        tvLabelAppName.typeface = UptodownCoreApplication.tfRobotoLight
        val tvAppName =
            convertView.findViewById<TextView>(R.id.tv_app_name_vd)
        tvAppName.typeface = UptodownCoreApplication.tfRobotoLight
        tvAppName.text = appSelected.name
        val tvLabelInstalledVersion =
            convertView.findViewById<TextView>(R.id.tv_label_installed_version_vd)
        tvLabelInstalledVersion.typeface = UptodownCoreApplication.tfRobotoLight
        val tvInstalledVersion =
            convertView.findViewById<TextView>(R.id.tv_installed_version_vd)
        tvInstalledVersion.typeface = UptodownCoreApplication.tfRobotoLight
        val version = String.format(
            "%s(%s)",
            appSelected.versionName, appSelected.versionCode
        )
        tvInstalledVersion.text = version
        val tvLabelUpdateVersion =
            convertView.findViewById<TextView>(R.id.tv_label_update_version_vd)
        tvLabelUpdateVersion.typeface = UptodownCoreApplication.tfRobotoLight
        val tvUpdateVersion =
            convertView.findViewById<TextView>(R.id.tv_update_version_vd)
        tvUpdateVersion.typeface = UptodownCoreApplication.tfRobotoLight
        val versionUpdate = String.format(
            "%s(%s)",
            appUpdate.versionName, appUpdate.versionCode
        )
        tvUpdateVersion.text = versionUpdate
        val tvLabelPackagename =
            convertView.findViewById<TextView>(R.id.tv_label_packagename_vd)
        tvLabelPackagename.typeface = UptodownCoreApplication.tfRobotoLight
        val tvPackagename =
            convertView.findViewById<TextView>(R.id.tv_packagename_vd)
        tvPackagename.typeface = UptodownCoreApplication.tfRobotoLight
        tvPackagename.text = appSelected.packagename
        val tvLabelSize =
            convertView.findViewById<TextView>(R.id.tv_label_size_vd)
        tvLabelSize.typeface = UptodownCoreApplication.tfRobotoLight
        val tvSize =
            convertView.findViewById<TextView>(R.id.tv_size_vd)
        tvSize.typeface = UptodownCoreApplication.tfRobotoLight
        tvSize.text = Utils.formatSize(appUpdate.size)
        val tvLabelFilename =
            convertView.findViewById<TextView>(R.id.tv_label_filename_vd)
        tvLabelFilename.typeface = UptodownCoreApplication.tfRobotoLight
        val tvFilename =
            convertView.findViewById<TextView>(R.id.tv_filename_vd)
        tvFilename.typeface = UptodownCoreApplication.tfRobotoLight
        tvFilename.text = appUpdate.fileName
        builder.setView(convertView)
        currentDialog = builder.create()
        currentDialog!!.show()
    }

    /**
     * Given an App object it launches a coroutine to retrieve the app data and shows
     * the app details on a new activity
     */
    private fun openAppDetail(app: App, itemViewHolder: Presenter.ViewHolder) {
        // Runs on scope, which starts on the IO dispatcher and is cancelled when the fragment's
        // lifecycle ends.
        scope.launch {
            fetchAndShowAppDetail(app, itemViewHolder)
        }
    }


    /**
     * Given an App object it retrieves the parameters necessary and asks the
     * TvBaseActivity to show the app detail
     */
    private suspend fun fetchAndShowAppDetail(
        app: App,
        itemViewHolder: Presenter.ViewHolder
    ) {
        // Makes two requests: first the id from package and signature, then the program data from
        // that id. newAppInfo is set only when the second response has success 1 and a data
        // object; otherwise nothing opens.
        var newAppInfo: AppInfo? = null

        withContext(UptodownApp.ioDispatcher) {
            try {
                // Retrieves the app data
                var appId = 0
                // Only appId gates the second request. The success value read from the first
                // response is not checked before it.
                var result = 0
                var jsonObject: JSONObject?
                val wsHelper = ApiClient(requireContext())
                val appIdWs = wsHelper.getIdProgram(
                    app.packagename, app.md5signature
                )

                // Parse the response
                if (!appIdWs.isError && appIdWs.json != null) {
                    jsonObject = JSONObject(appIdWs.json!!)
                    if (jsonObject.has("success")) result = jsonObject.getInt("success")
                    if (jsonObject.has("data")) {
                        val dataJson = jsonObject.getJSONObject("data")
                        // A missing or null "id" leaves appId at 0, which skips the second
                        // request. For example, data {"id": 123} leads to getProgram(123).
                        if (!dataJson.isNull("id")) appId = dataJson.getInt("id")
                    }
                }

                // If we received a valid ID, we retrieve the rest of the app data
                if (appId > 0) {
                    val appWs =
                        wsHelper.getProgram(appId)
                    val dataJson: JSONObject?

                    if (!appWs.isError && appWs.json != null) {
                        jsonObject = JSONObject(appWs.json!!)

                        // If the second response has no "success" key, result keeps the value read
                        // from the first response.
                        if (jsonObject.has("success")) result = jsonObject.getInt("success")
                        if (jsonObject.has("data")) dataJson = jsonObject.getJSONObject("data")
                        else dataJson = null

                        // Open the app detail
                        if (result == 1 && dataJson != null) {
                            newAppInfo = AppInfo.fromJSONObject(dataJson)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, including malformed JSON, leaves newAppInfo null, so the user sees
                // no detail screen and no message.
                e.printStackTrace()
            }
        }

        // The host activity must be a TvBaseActivity. The cast sits outside the try block above,
        // so a different host type would throw here.
        withContext(UptodownApp.mainDispatcher) {
            newAppInfo?.let { appInfo ->
                activity?.let {
                    (activity as TvBaseActivity).startTvAppDetail(appInfo, itemViewHolder)
                }
            }
        }
    }

    /**
     * Delegates to UptodownApp.startTracking. It is called after changing a stored update's
     * download or ignore state.
     */
    private fun startTracking() {
        UptodownApp.startTracking()
    }

    private fun backupAppAsync(app: App) {
        scope.launch {
            backupApkInBackground(app)
        }
    }

    /**
     * scope already starts on the IO dispatcher, so this switch keeps the blocking backup off the
     * main thread.
     */
    private suspend fun backupApkInBackground(app: App) {
        withContext(UptodownApp.ioDispatcher) {
            backupApk(app)
        }
    }

    /**
     * Launches a coroutine that loads the installed apps.
     */
    private fun loadInstalledApps() {
        // Called from onResume and fin. Each call starts an independent load that ends by
        // replacing the adapter contents.
        scope.launch {
            loadAppList()
        }
    }

    /**
     * Retrieves the user applications and checks if any of them is outdated, and shows it on the
     * grid.
     */
    private suspend fun loadAppList() {
        // appsInstalled stays null if there is no context or if loading fails before assignment.
        // In that case showApps is skipped and the grid keeps its previous contents.
        var appsInstalled: ArrayList<App>? = null
        withContext(UptodownApp.ioDispatcher) {
            try {
                if (context != null) {
                    appsInstalled = Utils.loadInstalledApps(requireContext())
                    val comparator = Comparator<App> { app1, app2 ->
                        compareNullableNames(app1, app2)
                    }
                    // This name sort is the only ordering in the fallback branch. In the signature
                    // branch, sortApps sorts the list again.
                    appsInstalled!!.sortWith(comparator)
                    val db = DatabaseHelper.getInstance(context)
                    db.open()
                    // The stored record for the "android" platform package supplies the reference
                    // signature. Without it, the fallback branch below is used.
                    val androidApp: App? = db.getApp("android")
                    db.close()
                    if (androidApp != null && androidApp.md5signature != null) {
                        val appsToShow =
                            ArrayList<App>()
                        val systemApps =
                            ArrayList<App>()
                        val isShowingSystemApps = SettingsPreferences.isShowSystemApps(
                            requireContext()
                        )
                        // Order of checks: this app is always kept. Then system apps are skipped
                        // unless the setting shows them, disabled apps are skipped, and apps
                        // sharing the platform signature are skipped.
                        for (application: App in appsInstalled!!) {
                            if (requireContext().packageName.equals(
                                    application.packagename,
                                    ignoreCase = true
                                )
                            ) {
                                appsToShow.add(application)
                                continue
                            }

                            if (!isShowingSystemApps && application.isSystemApp)
                                continue

                            val isAppDisabled = Utils.isAppDisabled(
                                requireContext(),
                                application.packagename!!
                            )
                            if (isAppDisabled) continue

                            // Skip apps signed with the platform signature
                            if (!androidApp.md5signature.equals(
                                    application.md5signature,
                                    ignoreCase = true
                                )
                            ) {
                                // System apps that pass the filters are collected separately and
                                // appended after user apps. sortApps then re-sorts the combined
                                // list by name and status.
                                if (application.isSystemApp) {
                                    systemApps.add(application)
                                } else {
                                    appsToShow.add(application)
                                }
                            }
                        }
                        appsToShow.addAll(systemApps)
                        appsInstalled = sortApps(appsToShow)
                    } else {
                        val appsToShow =
                            ArrayList<App>()
                        for (application: App in appsInstalled!!) {
                            if (requireContext().packageName.equals(
                                    application.packagename,
                                    ignoreCase = true
                                )
                            ) {
                                appsToShow.add(application)
                                continue
                            }

                            if (!application.isSystemApp) {
                                val isAppDisabled = Utils.isAppDisabled(
                                    requireContext(),
                                    application.packagename!!
                                )
                                if (!isAppDisabled) {
                                    appsToShow.add(application)
                                }
                            }
                        }
                        appsInstalled = appsToShow
                    }
                    // The updates-only filter runs after either branch and keeps only apps whose
                    // status is OUTDATED.
                    if (showUpdatesOnly) {
                        val outdatedApps =
                            ArrayList<App>()
                        for (app: App in appsInstalled!!) {
                            if (app.status == App.Status.OUTDATED) {
                                outdatedApps.add(app)
                            }
                        }
                        appsInstalled = outdatedApps
                    }
                }
            } catch (e: Exception) {
                // Error is caught as well as Exception. Whatever appsInstalled held at the moment
                // of failure is still passed to showApps.
                e.printStackTrace()
            } catch (e: Error) {
                e.printStackTrace()
            }
        }

        // The adapter is changed only on the main dispatcher.
        withContext(UptodownApp.mainDispatcher) {
            appsInstalled?.let { showApps(it) }
        }
    }

    /**
     * Replaces every item in the adapter. An empty list opens a "no data" message dialog, once for
     * each load that comes back empty.
     */
    fun showApps(appsToShow: ArrayList<App>) {
        adapter!!.clear()
        for (i in appsToShow.indices) {
            adapter!!.add(appsToShow[i])
        }
        if (adapter!!.size() == 0) {
            var msg = getString(R.string.no_data_available)
            showMessage(msg)
        }
    }

    /**
     * Steps: sort by name, mark apps OUTDATED from stored updates, then sort by status. The status
     * sort is stable, so name order holds within each status. Finally, this app is moved to the
     * front if it is outdated. Any exception ends the remaining steps, and the list is returned as
     * it stands.
     */
    private fun sortApps(appsToShow: ArrayList<App>): ArrayList<App> {
        try {
            val comparator = Comparator<App> { t0, t1 -> compareByName(t0, t1) }
            appsToShow.sortWith(comparator)
            val db = DatabaseHelper.getInstance(context)
            db.open()
            val appsToUpdate = db.getUpdates()
            db.close()

            // Look for new updates or for appUpdates and marks it on the list
            if (appsToUpdate != null) {
                if (!appsToUpdate.isNullOrEmpty()) {
                    // Every stored update is compared against every listed app. Package names are
                    // matched case-insensitively, and entries with a null versionCode on either
                    // side are skipped.
                    for (appUpdate in appsToUpdate) {
                        for (j in appsToShow.indices) {
                            if (appUpdate.packageName != null &&
                                appUpdate.packageName.equals(
                                    appsToShow[j].packagename,
                                    ignoreCase = true
                                ) &&
                                appUpdate.versionCode != null && appsToShow[j].versionCode != null
                            ) {
                                // An app is marked OUTDATED only when the stored update's
                                // versionCode is strictly higher: update 45 over installed 44
                                // marks it, equal codes do not. A status is never reset here, and
                                // a value that fails toLong() aborts the rest through the outer
                                // catch.
                                if (appUpdate.versionCode!!.toLong() > appsToShow[j].versionCode!!.toLong()) {
                                    appsToShow[j].status = App.Status.OUTDATED
                                }
                            }
                        }
                    }
                }
            }

            // Status order follows the declaration order of App.Status. A null status throws on
            // !!, and the catch below ends the remaining steps.
            val compareBy = Comparator<App> { b1, b2 -> compareByStatus(b1, b2) }

            appsToShow.sortWith(compareBy)
            if (context != null) {
                // Move this app to the top of the list if it is outdated
                val ownPackageName = requireContext().packageName
                var i = 0
                // Scans for the first entry that is this app's own package and is OUTDATED. If
                // this app is not outdated, i reaches the size and nothing moves.
                while (i < appsToShow.size &&
                    (!ownPackageName.equals(
                        appsToShow[i].packagename,
                        ignoreCase = true
                    ) || appsToShow[i].status != App.Status.OUTDATED)
                ) {
                    i++
                }
                if (i < appsToShow.size) {
                    // For example, if this app is outdated at index 7, it is removed there and
                    // inserted at index 0, and entries 0 to 6 shift down by one.
                    val ownApp = appsToShow.removeAt(i)
                    appsToShow.add(0, ownApp)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return appsToShow
    }

    /**
     * Case-insensitive name order. The first app is placed after the second whenever it has a null
     * name and the second does not; two null names are equal.
     */
    private fun compareByName(app1: App, app2: App): Int {
        if (app1.name == null) return if (app2.name == null) 0 else 1
        return if (app2.name == null) -1 else app1.name!!.compareTo(
            app2.name!!,
            ignoreCase = true
        )
    }

    /**
     * Needs a non-null status on both apps.
     */
    private fun compareByStatus(b1: App, b2: App): Int {
        return b1.status!!.compareTo(b2.status!!)
    }

    /**
     * Same order as compareByName: case-insensitive by name, with null names last and two nulls
     * equal. It is used for the first sort in loadAppList.
     */
    private fun compareNullableNames(app1: App, app2: App): Int {
        return if (app1.name == null) (if (app2.name == null) 0 else 1)
        else if (app2.name == null) -1
        else app1.name!!.compareTo(
            app2.name!!,
            ignoreCase = true
        )
    }

    /**
     * The grid presenter is set before the click listener is attached. The entrance transition is
     * started 500 ms later on the main looper, including after a restore, when onCreate skipped
     * the prepare call.
     */
    private fun setupGrid() {
        val gridPresenter = VerticalGridPresenter()
        gridPresenter.numberOfColumns = numColumns
        setGridPresenter(gridPresenter)

        Handler(Looper.getMainLooper()).postDelayed({
            startEntranceTransition()
        }, 500)

        onItemViewClickedListener = ItemClickListener()
    }

    /**
     * Public entry point that triggers the same full reload as onResume.
     */
    fun fin() {
        loadInstalledApps()
    }
}
