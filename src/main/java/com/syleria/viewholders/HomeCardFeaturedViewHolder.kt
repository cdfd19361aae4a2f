/*
 * Shows a home-screen card with a horizontal row of featured apps. bind clears the LinearLayout
 * and, for each app, calls addAppItem, which inflates an item, fills its text, loads its images
 * and appends it. A tap on an item passes through setItemClickListener and notifyAppClicked to the
 * AppInfoClickListener given to the constructor, with the tapped view and that item's app. Icons
 * of installed packages are kept in the StaticResources.hashMapIconos cache, keyed by package
 * name, which the other home view holders also use.
 */
package com.syleria.viewholders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.adapters.HomeAdapter
import com.syleria.core.UptodownCoreApplication
import com.syleria.listener.AppInfoClickListener
import com.syleria.models.AppInfo
import com.syleria.util.StaticResources
import com.syleria.views.RoundedCornersTransformation

class HomeCardFeaturedViewHolder : RecyclerView.ViewHolder{
    private var listener: AppInfoClickListener
    private var context: Context
    private var title: TextView
    private var container: LinearLayout

    constructor(itemView: View, listener: AppInfoClickListener, context: Context) : super(itemView){
        this.listener = listener
        this.context = context

        this.title = itemView.findViewById(R.id.tv_title_home_card_featured)
        this.container = itemView.findViewById(R.id.ll_home_card_featured)

        this.title.typeface = UptodownCoreApplication.tfRobotoBold
    }

    /**
     * Builds one item at a fixed width of dpToPx(215). The inflate call passes container with
     * attachToRoot false, so the layout params match the parent type, but the item is attached
     * only by the final addView.
     */
    private fun addAppItem(app: AppInfo, lastItem: Boolean){
        val width = StaticResources.dpToPx(215)
        val margin = StaticResources.dpToPx(10)

        val appItem =
            LayoutInflater.from(context).inflate(R.layout.home_card_featured_item, container, false) as RelativeLayout
        val featureImage: ImageView = appItem.findViewById(R.id.iv_home_card_featured_item)
        val logo: ImageView = appItem.findViewById(R.id.iv_logo_home_card_featured_item)
        val name: TextView = appItem.findViewById(R.id.tv_name_home_card_featured_item)
        val desc: TextView = appItem.findViewById(R.id.tv_desc_home_card_featured_item)

        setItemClickListener(appItem, app)

        val params = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Every item gets a left margin, and only the last one also gets a right margin. With
        // three apps the row reads margin, item, margin, item, margin, item, margin, so all gaps
        // are equal.
        if(lastItem) {
            params.setMargins(margin, 0, margin, 0)
        }else {
            params.setMargins(margin, 0, 0, 0)
        }

        appItem.isFocusable = true

        appItem.layoutParams = params

        name.typeface = UptodownCoreApplication.tfRobotoBold
        desc.typeface = UptodownCoreApplication.tfRobotoLight

        name.text = app.nombre
        desc.text = app.descripcioncorta

        // Without a feature URL the image view keeps its inflated state. Each bind inflates fresh
        // items, so an earlier app's image cannot remain.
        if(!app.getFeatureWithParams().isNullOrEmpty()){
            val transformation = RoundedCornersTransformation(margin, 0)
            Picasso.get().load(app.getFeatureWithParams())
                .transform(transformation)
                .into(featureImage)
        }

        // Icon of the installed package, cached by package name
        var icon : Drawable? = null
        // An app without a package name skips the cache and loads its icon from the network. On a
        // cache miss the installed package is asked for its icon. If that throws, null is stored,
        // and a stored null reads back as a miss, so the lookup runs again on the next bind.
        if(app.packagename != null){
            icon = StaticResources.hashMapIconos!![app.packagename!!] as Drawable?
            if(icon == null) {
                try {
                    val packageManager = context.packageManager
                    val packageInfo = packageManager.getPackageInfo(app.packagename!!, 0)
                    icon = packageInfo.applicationInfo.loadIcon(context.packageManager)
                }catch(e: Exception){
                    e.printStackTrace()
                }
                StaticResources.hashMapIconos!![app.packagename!!] = icon
            }
        }

        if(icon != null){
            logo.setImageDrawable(icon)
        }else{
            val transformation = RoundedCornersTransformation(StaticResources.dpToPx(5), 0)
            Picasso.get().load(app.getIconoWithParams())
                .transform(transformation)
                .into(logo)
        }
        container.addView(appItem)
    }

    private fun setItemClickListener(view: View, app: AppInfo){
        view.setOnClickListener {
            notifyAppClicked(this, app, it)
        }
    }
    private fun notifyAppClicked(mainViewHolder: HomeCardFeaturedViewHolder, app: AppInfo, view: View){
        mainViewHolder.listener.onAppInfoClicked(view, app)
    }

    /**
     * The last item is found with ==, so any app equal to the last one also gets the trailing
     * margin. An empty list adds nothing and never calls last().
     */
    fun bind(homeCardFeatured: HomeAdapter.HomeFeatured){
        this.title.text = "GOOGLE HANGOUTS ALTERNATIVES"
        container.removeAllViews()

        for(app: AppInfo in homeCardFeatured.featuredApps){
            if(app == homeCardFeatured.featuredApps.last()){
                addAppItem(app, true)
            }else{
                addAppItem(app, false)
            }
        }
    }
}
