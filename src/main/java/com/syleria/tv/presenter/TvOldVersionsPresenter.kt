/*
 * Leanback presenter for rows of OldVersion items. It keeps a package name and, when given, the
 * installed App, and passes both with each item to TvOldVersionsItemViewHolder.bind. Created views
 * get a fixed background color and are made focusable so they can be reached with the remote.
 */
package com.syleria.tv.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.syleria.R
import com.syleria.models.App
import com.syleria.models.OldVersion
import com.syleria.tv.viewholder.TvOldVersionsItemViewHolder

class TvOldVersionsPresenter : Presenter {

    /**
     * The constructor that was used sets these. installedApp stays null when the constructor that
     * takes only a package name is used.
     */
    private var packageName: String? = null
    private var installedApp: App? = null

    constructor(packagename: String?) {
        packageName = packagename
    }

    constructor(appInstalled: App) {
        // The !! throws NullPointerException when the App carries no package name.
        packageName = appInstalled.packagename!!
        installedApp = appInstalled
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Any item that is not an OldVersion makes this cast throw ClassCastException.
        val oldVersion: OldVersion = item as OldVersion
        val holder = viewHolder as TvOldVersionsItemViewHolder
        val context = viewHolder.view.context
        holder.bind(oldVersion, context, packageName, installedApp)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.tv_old_version_item, parent, false)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        view.setBackgroundColor(ContextCompat.getColor(parent.context, R.color.blanco))
        return TvOldVersionsItemViewHolder(view)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    }
}
