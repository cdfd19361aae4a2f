package com.syleria.tv.ui.activity

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.Presenter
import com.syleria.R
import com.syleria.activities.AppDetail
import com.syleria.models.AppInfo
import com.syleria.util.Utils

/**
 * The base of the TV screens, which host leanback fragments.
 */
open class TvBaseActivity : FragmentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Utils.localized(newBase))
    }

    fun startTvAppDetail(appInfo: AppInfo, viewHolder: Presenter.ViewHolder) {
        startActivity(Intent(this, AppDetail::class.java).putExtra("appInfo", appInfo))
        overridePendingTransition(R.anim.left_to_right_in, R.anim.fade_out)
    }

    /**
     * The package handed to the system installer, shown as installing until it returns.
     */
    fun setPendingPackage(packagename: String) {
        Utils.installingPackage = packagename
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.onInstallerResult(this, requestCode)
        super.onActivityResult(requestCode, resultCode, data)
    }
}
