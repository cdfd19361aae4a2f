package com.syleria.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.coroutines.CoroutineGetProgramByPackagename
import com.syleria.listener.AsyncTaskGetProgramByPackagenameListener
import com.syleria.models.AppInfo
import com.syleria.util.Utils
import kotlinx.coroutines.CoroutineScope

/**
 * The base of the app's screens: the chosen language, the status bar, the package handed to the
 * installer, and opening an app's detail.
 */
open class BaseActivity : AppCompatActivity() {
    var currentDialog: AlertDialog? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Utils.localized(newBase))
    }

    fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        }
    }

    fun trackEvent(category: String, action: String) {
        Answers.getInstance().logCustom(CustomEvent(category).putCustomAttribute("action", action))
    }

    /**
     * The screen shows the package as installing until the system installer returns (1123).
     */
    fun setPendingPackage(packagename: String) {
        Utils.installingPackage = packagename
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.onInstallerResult(this, requestCode)
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun showGooglePlayNotice() {
        currentDialog?.dismiss()
        currentDialog = AlertDialog.Builder(this).setMessage(R.string.msg_before_google_play)
            .setPositiveButton(android.R.string.ok, null).create()
        currentDialog!!.show()
    }

    fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Looks the package up on the server and opens its detail, or says the app wasn't found.
     */
    fun openAppDetail(packageName: String) {
        CoroutineGetProgramByPackagename(this, packageName, object : AsyncTaskGetProgramByPackagenameListener {
            override fun onAppInfoReceived(appInfo: AppInfo?) {
                if (appInfo != null) {
                    startActivity(Intent(this@BaseActivity, AppDetail::class.java).putExtra("appInfo", appInfo))
                    overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
                } else {
                    showMessage(getString(R.string.msg_app_not_found))
                }
            }
        })
    }

    /**
     * The scope of the screen's background work, cancelled when the screen is destroyed.
     */
    fun activityScope(): CoroutineScope = lifecycleScope

    /**
     * Shows again what depends on the settings; screens that show such things override it.
     */
    open fun refreshUi() {}

    fun onPrivacySettingsChanged() {
        refreshUi()
    }

    /**
     * Opens the detail of an app whose data is loaded (details), listed here as entry.
     */
    @Suppress("UNUSED_PARAMETER")
    fun openAppDetail(details: AppInfo, entry: AppInfo) {
        startActivity(Intent(this, AppDetail::class.java).putExtra("appInfo", details), UptodownApp.getPreferedSlide(this)?.toBundle())
    }
}
