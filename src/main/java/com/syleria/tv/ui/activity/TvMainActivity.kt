/*
 * Main TV screen. On a fresh launch it reads the intent's data URI and sends .apk or .xapk files
 * to InstallerActivity. Otherwise it looks up the package named in the URI, and the result comes
 * back through onAppInfoReceived, which opens AppDetail or shows a not-found dialog. NPG devices
 * also start NpgStableAppsLoader. Each resume re-evaluates the GDPR tracking dialog, and
 * refreshUpdates forwards to the TvMainFragment held in tv_main_fragment.
 */
package com.syleria.tv.ui.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.activities.AppDetail
import com.syleria.activities.InstallerActivity
import com.syleria.coroutines.CoroutineGetProgramByPackagename
import com.syleria.listener.AsyncTaskGetProgramByPackagenameListener
import com.syleria.models.AppInfo
import com.syleria.tv.NpgStableAppsLoader
import com.syleria.tv.ui.fragment.TvMainFragment
import com.syleria.util.CommonCode
import com.syleria.util.Utils

class TvMainActivity : TvBaseActivity(), AsyncTaskGetProgramByPackagenameListener {

    private var gdprDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_main)

        // A launch from recents redelivers the original intent, so this skip keeps the same link
        // from being handled again.
        if (intent != null && !isLaunchedFromHistory(intent)) {
            val data: Uri? = intent.data
            data?.let {
                val fileName = Utils.getFileNameFromUri(it, this)
                // Only the name's suffix decides. For example, "game.xapk" goes to the installer,
                // while "game.zip" or a null name falls through to the package lookup.
                if (fileName != null && (fileName.endsWith(".xapk") || fileName.endsWith(".apk"))) {
                    val installerIntent = Intent(applicationContext, InstallerActivity::class.java)
                    installerIntent.data = data
                    startActivity(installerIntent)
                } else {
                    val packagename = CommonCode().getPackagenameFromUri(data)
                    // This activity is passed as the listener, so the lookup result arrives in
                    // onAppInfoReceived.
                    CoroutineGetProgramByPackagename(this, packagename, this)
                }
            }
        }
        if (UptodownApp.isNpgDevice(this)) {
            NpgStableAppsLoader(this).loadData()
        }

    }

    override fun onResume() {
        super.onResume()
        // The current field is passed back in, so the helper sees the dialog returned by the
        // previous resume.
        gdprDialog = CommonCode().createAlertDialogGdprTracking(gdprDialog, this)
    }

    private fun isLaunchedFromHistory(intent: Intent): Boolean {
        // This is a bitmask test: it is true only when the launched-from-history bit is set among
        // the intent's flags.
        return (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
    }

    override fun onAppInfoReceived(appInfo: AppInfo?) {
        if (appInfo != null) {
            val intent = Intent(this, AppDetail::class.java)
            intent.putExtra("appInfo", appInfo)
            intent.putExtra("initialStatus", CommonCode().initialStatus)
            startActivity(intent)
            overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
        } else {
            this.showMessageDialog(getString(R.string.msg_app_not_found))
        }
    }

    private fun showMessageDialog(msg: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
        builder.setPositiveButton(android.R.string.ok) { dialogInterface, i -> dismissDialog(dialogInterface, i) }
        builder.setCancelable(true)
        val dialog = builder.create()
        // The dialog is not shown once the activity is finishing, since its window is going away.
        if (!isFinishing) dialog.show()
    }

    private fun dismissDialog(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }

    /**
     * The manage-apps row counts the updates stored now.
     */
    fun refreshUpdates() {
        (supportFragmentManager.findFragmentById(R.id.tv_main_fragment) as? TvMainFragment)?.refreshUpdates()
    }

    /**
     * Called from the download service's worker thread.
     */
    fun onUpdatesDownloadFinished() {
        // Hops to the main thread because the fragment's views may only be touched there.
        runOnUiThread { refreshUpdates() }
    }
}
