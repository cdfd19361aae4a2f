/*
 * Feeds a RecyclerView with one of two lists, chosen by selectedTab, plus an optional spinner row
 * at the end. updateData swaps both lists and the tab, setLoadingFooter adds or removes the
 * spinner, and both refresh the whole list. Item rows bind PreRegister items. An item counts as
 * registered when the releases list contains it, which also disables its button. Clicks report the
 * adapter position to the listener.
 */
package com.syleria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.listeners.ReleaseItemListener
import com.syleria.models.PreRegister

/**
 * The rows of the selected tab: the apps open to pre-registration (tab 0), each with its
 * pre-register button, or the upcoming releases the user pre-registered (tab 1); then, while the
 * next page loads, a spinner.
 */
class ReleasesAdapter(
    private var preRegisters: ArrayList<Any>,
    private var releases: ArrayList<Any>,
    private val context: Context,
    private val listener: ReleaseItemListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * 0 shows preRegisters; any other value shows releases.
     */
    private var selectedTab = 0
    /**
     * True adds one spinner row after the last item.
     */
    private var loadingFooter = false

    val items: List<Any> get() = if (selectedTab == 0) preRegisters else releases

    class ReleaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.iv_icon_release)
        val name: TextView = view.findViewById(R.id.tv_name_release)
        val date: TextView = view.findViewById(R.id.tv_date_release)
        val preRegister: TextView = view.findViewById(R.id.tv_pre_register_release)
    }

    fun updateData(preRegisters: ArrayList<Any>, releases: ArrayList<Any>, selectedTab: Int) {
        this.preRegisters = preRegisters
        this.releases = releases
        this.selectedTab = selectedTab
        notifyDataSetChanged()
    }

    fun setLoadingFooter(loading: Boolean) {
        // Only a real change triggers a refresh, so repeated calls with the same value do nothing.
        if (loading != loadingFooter) {
            loadingFooter = loading
            notifyDataSetChanged()
        }
    }

    /**
     * Example: 20 items with the footer on give 21 rows, the last one being the spinner.
     */
    override fun getItemCount(): Int = items.size + if (loadingFooter) 1 else 0

    /**
     * Type 0 is an item row; the position just past the items, the footer, is type 1.
     */
    override fun getItemViewType(position: Int): Int = if (position < items.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) {
            ReleaseViewHolder(LayoutInflater.from(context).inflate(R.layout.release_item, parent, false))
        } else {
            // The footer needs no binding, so an anonymous holder around a bare ProgressBar is
            // enough.
            object : RecyclerView.ViewHolder(ProgressBar(context)) {}
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ReleaseViewHolder) return
        // Items in both lists must be PreRegister; anything else fails this cast.
        val item = items[position] as PreRegister
        holder.name.text = item.appName
        // Keeps the first ten characters of the date string; a shorter string stays whole and null
        // clears the text.
        holder.date.text = item.date?.take(10)
        Picasso.get().load(item.iconUrl).into(holder.icon)
        // Membership uses the items' equality, so an item counts as registered when an equal entry
        // is in releases.
        val registered = releases.contains(item)
        holder.preRegister.visibility = if (selectedTab == 0) View.VISIBLE else View.GONE
        holder.preRegister.setText(if (registered) R.string.pre_registered else R.string.title_pre_register)
        holder.preRegister.isEnabled = !registered
        // bindingAdapterPosition is read at click time, so the listener gets the row's current
        // position, not the one it had when bound.
        holder.preRegister.setOnClickListener { if (!registered) listener.onPreRegisterClick(holder.bindingAdapterPosition) }
        holder.itemView.setOnClickListener { listener.onItemClick(holder.bindingAdapterPosition) }
    }
}
