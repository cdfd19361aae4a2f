package com.syleria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.syleria.R
import com.syleria.listener.AppClickListener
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

    fun setDatos(datos: ArrayList<App>?) {
        // Copies the list so later changes by the caller can't alter rows without a notify; null
        // becomes an empty list, keeping apps non-null for the !! reads.
        apps = datos?.let { ArrayList(it) }
                ?: ArrayList()

        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: PositiveAppsViewHolder, pos: Int) {
        viewHolder.bindPositiveApp(apps!![pos])
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PositiveAppsViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.app_positive, viewGroup, false)

        return PositiveAppsViewHolder(view, listener, context)
    }

    override fun getItemCount(): Int {
        return apps!!.size
    }
}
