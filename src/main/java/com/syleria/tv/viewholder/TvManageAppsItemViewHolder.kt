/*
 * Holds the icon and label views of one manage-apps entry, looked up once when the holder is
 * created. bind fills them from a TvManageAppsItem's drawable resource id and name.
 */
package com.syleria.tv.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.syleria.R
import com.syleria.tv.model.TvManageAppsItem

class TvManageAppsItemViewHolder(view: View) : Presenter.ViewHolder(view) {
    private val icon: ImageView = view.findViewById(R.id.iv_manage_apps_item)
    private val name: TextView = view.findViewById(R.id.tv_manage_apps_item)

    fun bind(item: TvManageAppsItem) {
        icon.setImageResource(item.drawableId)
        name.text = item.name
    }
}
