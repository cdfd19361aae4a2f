/*
 * Shows each ListRow header as an icon and a label taken from a TvCustomHeaderItem. It fades the
 * header between a dimmed alpha and full opacity as Leanback reports its selection level.
 * onCreateViewHolder reads the dimmed alpha from a fraction resource into a field that all headers
 * share. It also starts each new view at that alpha, and onSelectLevelChanged later interpolates
 * from it.
 */
package com.syleria.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter

import com.syleria.R
import com.syleria.tv.model.TvCustomHeaderItem

class TvHeaderItemPresenter : RowHeaderPresenter() {

    private var unselectedAlpha: Float = 0f

    public override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Both casts assume a ListRow whose header is a TvCustomHeaderItem; any other row throws
        // ClassCastException.
        val header = (item as ListRow).headerItem as TvCustomHeaderItem
        val view = viewHolder.view
        view.isFocusable = true
        view.findViewById<AppCompatImageView>(R.id.header_icon).setImageDrawable(header.icon)
        view.findViewById<TextView>(R.id.header_label).text = header.name
    }

    override fun onSelectLevelChanged(holder: RowHeaderPresenter.ViewHolder) {
        // Linear blend: level 0 gives unselectedAlpha, level 1 gives 1; with 0.5 and level 0.5 the
        // alpha is 0.75.
        holder.view.alpha = unselectedAlpha + holder.selectLevel * (1f - unselectedAlpha)
    }

    public override fun onCreateViewHolder(viewGroup: ViewGroup): RowHeaderPresenter.ViewHolder {
        // With base and pbase both 1, getFraction returns the resource fraction as a plain float.
        unselectedAlpha = viewGroup.resources.getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1)
        val inflater = viewGroup.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view = inflater.inflate(R.layout.tv_header_item, viewGroup, false)
        // A new header starts dimmed until Leanback first reports a selection level.
        view.alpha = unselectedAlpha
        return RowHeaderPresenter.ViewHolder(view)
    }
}
