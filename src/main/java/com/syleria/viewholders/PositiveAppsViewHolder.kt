/*
 * Binds the two row kinds of the flagged-apps list to one holder. Clicks go back through the
 * listeners given by the adapter.
 */
package com.syleria.viewholders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syleria.R
import com.syleria.core.UptodownCoreApplication
import com.syleria.listener.AppClickListener
import com.syleria.listener.UptodownProtectListener
import com.syleria.models.App

/**
 * A row of the flagged apps (app_positive), or the list's header (positives_header): how many are
 * flagged, and the button that runs the security check again.
 */
class PositiveAppsViewHolder(itemView: View, private val listener: AppClickListener, private val context: Context) :
    RecyclerView.ViewHolder(itemView) {

    fun bindPositiveApp(app: App) {
        val icon = itemView.findViewById<ImageView>(R.id.iv_logo_app_positive)
        try {
            // getApplicationIcon throws when the package is not installed; the launcher icon is
            // used instead.
            icon.setImageDrawable(context.packageManager.getApplicationIcon(app.packagename))
        } catch (e: Exception) {
            icon.setImageResource(R.drawable.ic_launcher)
        }
        itemView.findViewById<TextView>(R.id.tv_name_app_positive).apply {
            typeface = UptodownCoreApplication.tfRobotoBold
            text = app.name
        }
        itemView.findViewById<TextView>(R.id.tv_version_app_positive).text = app.versionName
        // The position is read when the row is tapped, not when it is bound, so it follows later
        // inserts and removals.
        itemView.setOnClickListener { listener.onRowClicked(bindingAdapterPosition) }
        itemView.setOnLongClickListener {
            listener.onRowLongClicked(it, bindingAdapterPosition)
            // Returning true consumes the long press, so no click follows it.
            true
        }
    }

    fun bindHeader(count: Int, protectListener: UptodownProtectListener?) {
        // count fills the positives_summary format string. With a null protectListener the button
        // does nothing.
        itemView.findViewById<TextView>(R.id.tv_summary_positives).text = context.getString(R.string.positives_summary, count)
        itemView.findViewById<View>(R.id.tv_check_positives).setOnClickListener { protectListener?.onCheckUptodownProtectClicked() }
    }
}
