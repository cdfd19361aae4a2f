/*
 * Shows the TV installed-apps screen from its layout. Locale and installer-result handling are
 * inherited from TvBaseActivity.
 */
package com.syleria.tv.ui.activity

import android.os.Bundle
import com.syleria.R

class TvMyAppsActivity : TvBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_my_apps_activity)
    }
}
