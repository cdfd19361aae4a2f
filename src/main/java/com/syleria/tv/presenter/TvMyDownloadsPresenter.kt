/*
 * Leanback presenter that inflates one focusable row per downloaded File and leaves the per-item
 * binding to TvMyDownloadsItemViewHolder. onCreateViewHolder resolves both background colors from
 * resources before its own applyBackground call, so the unselected color is set from the resource
 * and not from the -1 placeholders.
 */
package com.syleria.tv.presenter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import com.syleria.R
import com.syleria.tv.viewholder.TvMyDownloadsItemViewHolder
import java.io.File

class TvMyDownloadsPresenter : Presenter() {
    /**
     * Stays -1 until onCreateViewHolder reads the resource colors, and every later call overwrites
     * it from the parent's context.
     */
    private var selectedColor: Int = -1
    private var defaultColor: Int = -1

    private fun applyBackground(view: View, selected: Boolean) {
        val color = if (selected) selectedColor else defaultColor
        view.setBackgroundColor(color)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        // Any item that is not a File makes this cast throw ClassCastException.
        val file: File = item as File
        val tvItemHolder = viewHolder as TvMyDownloadsItemViewHolder
        val context = viewHolder.view.context
        tvItemHolder.bind(file, context)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.tv_download_item, parent, false)
        defaultColor = ContextCompat.getColor(parent.context, R.color.tv_default_background)
        selectedColor = ContextCompat.getColor(parent.context, R.color.tv_selected_background)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        // New rows start with the unselected background.
        applyBackground(view, false)
        return TvMyDownloadsItemViewHolder(view)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
    }
}
