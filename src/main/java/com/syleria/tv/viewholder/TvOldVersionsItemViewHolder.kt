/*
 * Fills one row of a list of older app versions, writing the version label, date, size and an
 * installed marker into four text views that are looked up once per holder.
 */
package com.syleria.tv.viewholder

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.syleria.R
import com.syleria.models.App
import com.syleria.models.OldVersion
import com.syleria.util.Utils

/**
 * An older version of an app: its version, date and size, and whether it is the one installed.
 */
class TvOldVersionsItemViewHolder(view: View) : Presenter.ViewHolder(view) {
    private val version: TextView = view.findViewById(R.id.tv_version_old_version_item)
    private val date: TextView = view.findViewById(R.id.tv_date_old_version_item)
    private val size: TextView = view.findViewById(R.id.tv_size_old_version_item)
    private val status: TextView = view.findViewById(R.id.tv_status_old_version_item)

    fun bind(oldVersion: OldVersion, context: Context, packageName: String?, installedApp: App?) {
        // For example, versionName "2.1" and versionCode 210 give "2.1(210)".
        version.text = String.format("%s(%s)", oldVersion.versionName, oldVersion.versionCode)
        date.text = oldVersion.date
        // A missing or non-numeric size counts as 0.
        size.text = Utils.formatSize(oldVersion.size?.toLongOrNull() ?: 0L)
        // The row is marked only when an installed app's version code equals this row's; otherwise
        // the text is cleared, so a reused holder does not keep an earlier marker.
        val installed = installedApp != null && installedApp.versionCode == oldVersion.versionCode
        status.text = if (installed) context.getString(R.string.installed_version) else ""
    }
}
