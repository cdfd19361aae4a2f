/*
 * Binds one search-result row: icon, name, short description, an installed/update status badge and
 * a crown marker. The constructor resolves the row's views once and sets their fonts. bind then
 * fills them for each app and sends clicks on the row layout to the listener. For installed apps,
 * bind reads the local database on every call and shows the status badge in place of the
 * description.
 */
package com.syleria.viewholders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.listener.HomeClickListener
import com.syleria.models.AppInfo
import com.syleria.util.DBManager
import com.syleria.util.StaticResources
import com.syleria.views.RoundedCornersTransformation

/**
 * The listener may be null, in which case row clicks do nothing.
 */
class SearchViewHolder(itemView: View, private val listener: HomeClickListener?, private val context: Context) :
    RecyclerView.ViewHolder(itemView) {

    private var layout: RelativeLayout
    private var icon: ImageView
    private var name: TextView
    private var desc: TextView
    private var status: TextView

    private fun notifyAppInfoClicked(appInfo: AppInfo, v: View) {
        // The position is read at click time, not at bind time, so it follows later moves of the
        // row in the adapter.
        listener?.onAppInfoClicked(v, appInfo, absoluteAdapterPosition)
    }

    /**
     * A null appInfo leaves the views and click listener from the previous bind in place, which
     * matters because holders are recycled.
     */
    fun bind(appInfo: AppInfo?) {
        appInfo?.let { app ->
            layout.setOnClickListener { v -> notifyAppInfoClicked(app, v) }

            // Rounds the icon corners with a 5 dp radius, converted to pixels, and a margin of 0.
            val transformation = RoundedCornersTransformation(StaticResources.dpToPx(5), 0)
            Picasso.get().load(app.iconoWithParams)
                .placeholder(R.drawable.ic_launcher)
                .transform(transformation)
                .into(icon)

            name.text = app.nombre
            desc.text = app.descripcioncorta

            if (UptodownApp.isAppInstalled(app.packagename)) {
                val db = DBManager.getInstance(context)
                // The database is opened only around the two lookups by package name and closed
                // before any view is touched.
                db.abrir()
                val update = db.getUpdate(app.packagename)
                val installedApp = db.getApp(app.packagename)
                db.cerrar()

                // The update badge appears only when there is an update record whose version isn't
                // ignored and an installed-app record not excluded. Any other case, including a
                // missing record, shows the installed badge.
                if (update != null && update.ignoreVersion == 0 && installedApp != null && installedApp.exclude == 0) {
                    status.text = context.getString(R.string.status_download_update)
                    status.setTextColor(ContextCompat.getColor(context, R.color.blanco))
                    status.background = ContextCompat.getDrawable(context, R.drawable.bg_status_download_update)
                } else {
                    status.text = context.getString(R.string.status_download_installed)
                    status.setTextColor(ContextCompat.getColor(context, R.color.blue_primary))
                    status.background = ContextCompat.getDrawable(context, R.drawable.bg_status_download_installed)
                }
                status.setVisibility(View.VISIBLE)
                desc.setVisibility(View.GONE)
            } else {
                status.setVisibility(View.GONE)
                desc.setVisibility(View.VISIBLE)
            }

            // The else branch clears the end drawable, so a recycled row does not keep a crown
            // from an earlier app.
            if (app.fromUnity == 1) {
                name.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(context, R.drawable.vector_crown_with_bg),
                    null
                )
            } else {
                name.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        }
    }

    /**
     * These setters only swap which view bind writes to; the layout itself is unchanged.
     */
    var ivIcon: ImageView
        get() = icon
        set(ivIcon) {
            icon = ivIcon
        }

    var tvName: TextView
        get() = name
        set(tvName) {
            name = tvName
        }

    var tvDesc: TextView
        get() = desc
        set(tvDesc) {
            desc = tvDesc
        }

    /**
     * Views are looked up once per holder, so bind never calls findViewById.
     */
    init {
        layout = itemView.findViewById(R.id.rl_search_item)
        icon = itemView.findViewById(R.id.iv_logo_search_item)
        name = itemView.findViewById(R.id.tv_name_search_item)
        desc = itemView.findViewById(R.id.tv_desc_search_item)
        status = itemView.findViewById(R.id.tv_status_search_item)

        name.typeface = UptodownApp.tfRobotoBold
        desc.typeface = UptodownApp.tfRobotoLight
        status.typeface = UptodownApp.tfRobotoRegular
    }
}
