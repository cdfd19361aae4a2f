package com.syleria.coroutines

import android.app.Activity
import android.content.Intent
import com.syleria.R
import com.syleria.models.App

/**
 * Shares the page of an installed app through the system chooser.
 */
class CoroutineShareApp(activity: Activity, app: App) {
    init {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, app.name)
        intent.putExtra(Intent.EXTRA_TEXT, app.detailUrl)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.dialogo_app_selected_share)))
    }
}
