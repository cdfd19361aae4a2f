/*
 * Inflates manage-apps item views and makes their root focusable. Focus changes switch the
 * background between two colors. Binding is delegated to TvManageAppsItemViewHolder.bind, and
 * unbinding does nothing. onCreateViewHolder resolves both colors into fields that all items
 * share. The focus listener reads those fields at each change, so colors resolved by a later
 * create call apply to every item.
 */
package com.syleria.tv.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter

import com.syleria.R
import com.syleria.tv.model.TvManageAppsItem
import com.syleria.tv.viewholder.TvManageAppsItemViewHolder

class TvManageAppsItemPresenter : Presenter() {

    private var selectedColor: Int = -1
    private var unselectedColor: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val root = inflater.inflate(R.layout.tv_manage_apps_item, parent, false)
        // These fields are overwritten on each create call and are read by every existing item's
        // focus listener.
        unselectedColor = ContextCompat.getColor(parent.context, R.color.azul_xapk)
        selectedColor = ContextCompat.getColor(parent.context, R.color.azul_xapk_pressed)
        root.isFocusable = true
        root.isFocusableInTouchMode = true
        // Focus, not Leanback selection, drives the background here; each change routes through
        // dispatchFocusChange.
        root.setOnFocusChangeListener { view, hasFocus -> dispatchFocusChange(this@TvManageAppsItemPresenter, view, hasFocus) }
        // Starts unselected, so an item that has never been focused shows the normal color.
        setItemBackground(root, false)
        return TvManageAppsItemViewHolder(root)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, obj: Any) {
        // The cast throws if the adapter holds anything other than a TvManageAppsItem.
        val item = obj as TvManageAppsItem
        (viewHolder as TvManageAppsItemViewHolder).bind(item)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {

    }

    private fun setItemBackground(view: View, selected: Boolean) {
        val color = if (selected) selectedColor else unselectedColor
        view.setBackgroundColor(color)
    }

    /**
     * Applies the background through the presenter passed in, which from the focus listener is
     * always this one.
     */
    private fun dispatchFocusChange(presenter: TvManageAppsItemPresenter, view: View, selected: Boolean) {
        presenter.setItemBackground(view, selected)
    }
}
