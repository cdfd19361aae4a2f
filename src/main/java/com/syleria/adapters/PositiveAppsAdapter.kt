/*
 * Feeds a RecyclerView whose first row is a header showing how many flagged apps there are, and
 * whose later rows each show one app. Position 0 uses view type 0 and the header layout. Every
 * other position shows the app at that position minus one, so the item count is the list size plus
 * one. setDatos replaces the list with a copy and redraws every row.
 */
package com.syleria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syleria.R
import com.syleria.UptodownApp
import com.syleria.listener.AppClickListener
import com.syleria.listener.UptodownProtectListener
import com.syleria.models.App
import com.syleria.models.Positive
import com.syleria.viewholders.PositiveAppsViewHolder

class PositiveAppsAdapter(
    datos: ArrayList<App>,
    positives: ArrayList<Positive>,
    private val context: Context,
    private val listener: AppClickListener
) : RecyclerView.Adapter<PositiveAppsViewHolder>() {
    private var apps: ArrayList<App>? = datos
    private var positives: ArrayList<Positive>? = positives
    /**
     * Stays null unless the secondary constructor sets it, in which case the header is bound with
     * null.
     */
    private var protectListener: UptodownProtectListener? = null

    /**
     * The flagged apps under a header that runs the security check again through protectListener.
     */
    constructor(datos: ArrayList<App>?, context: Context, listener: AppClickListener, protectListener: UptodownProtectListener) :
        this(datos ?: ArrayList(), UptodownApp.positivesDetected ?: ArrayList(), context, listener) {
        this.protectListener = protectListener
    }

    /**
     * The rows by adapter position: null for the header, then the apps.
     */
    fun getData(): List<Any?> = listOf<Any?>(null) + apps!!

    fun setDatos(datos: ArrayList<App>?) {
        // A null list becomes empty, so getItemCount still returns 1 for the header. Copying keeps
        // later edits to the caller's list out of the adapter.
        apps = datos?.let { ArrayList(it) }
                ?: ArrayList()

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: PositiveAppsViewHolder, pos: Int) {
        // For example, position 3 binds the app at index 2.
        if (pos == 0) viewHolder.bindHeader(apps!!.size, protectListener) else viewHolder.bindPositiveApp(apps!![pos - 1])
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PositiveAppsViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(if (viewType == 0) R.layout.positives_header else R.layout.app_positive, viewGroup, false)

        return PositiveAppsViewHolder(view, listener, context)
    }

    override fun getItemCount(): Int {
        return apps!!.size + 1
    }

    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1
}
