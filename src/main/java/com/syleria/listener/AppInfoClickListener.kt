/*
 * Passes a tapped view and the app it shows.
 */
package com.syleria.listener

import android.view.View
import com.syleria.models.AppInfo

interface AppInfoClickListener {
    fun onAppInfoClicked(v: View, app: AppInfo)
}
