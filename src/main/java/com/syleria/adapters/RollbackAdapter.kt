/*
 * Lists AppInfo entries by name, one TextView per row, and reports taps to the listener by
 * position. updateList replaces the list and refreshes every row; a null list shows no rows.
 */
package com.syleria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syleria.R
import com.syleria.listeners.RollbackListener
import com.syleria.models.AppInfo

/**
 * The apps that can go back to an older version, by name; a tap goes to the listener.
 */
class RollbackAdapter(
    private var apps: ArrayList<AppInfo>?,
    private val context: Context,
    private val listener: RollbackListener
) : RecyclerView.Adapter<RollbackAdapter.RollbackViewHolder>() {

    class RollbackViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    fun updateList(apps: ArrayList<AppInfo>?) {
        this.apps = apps
        notifyDataSetChanged()
    }

    /**
     * The row layout's root must be a TextView, since the inflated view is cast to one and serves
     * as the holder's only view.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RollbackViewHolder =
        RollbackViewHolder(LayoutInflater.from(context).inflate(R.layout.rollback_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: RollbackViewHolder, position: Int) {
        holder.name.text = apps!![position].name
        // bindingAdapterPosition is read on click, so the reported index follows later changes to
        // the list.
        holder.itemView.setOnClickListener { listener.onRollbackClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount(): Int = apps?.size ?: 0
}
