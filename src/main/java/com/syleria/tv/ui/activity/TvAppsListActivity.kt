/*
 * Shows the TV apps list screen by inflating its layout. Locale and installer-result handling come
 * from TvBaseActivity.
 */
package com.syleria.tv.ui.activity

import android.os.Bundle
import com.syleria.R

class TvAppsListActivity : TvBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_apps_list_activity)
    }
}
