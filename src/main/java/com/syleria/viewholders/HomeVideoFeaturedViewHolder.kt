/*
 * Shows a home-screen row of video-style featured items. bind clears the LinearLayout and calls
 * addVideoItem for each app, which inflates a 320dp-wide item with an image, icon, name and short
 * description. A tap on any item reaches HomeClickListener.onProgramDayClicked with only the
 * tapped view, not the app. Icons of installed packages come from the
 * StaticResources.hashMapIconos cache, keyed by package name and also used by the other home view
 * holders.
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
import com.syleria.listener.HomeClickListener
import com.syleria.models.AppInfo
import com.syleria.util.StaticResources
import com.syleria.views.RoundedCornersTransformation

class HomeVideoFeaturedViewHolder : RecyclerView.ViewHolder{

    private var listener: HomeClickListener
    private var context: Context

    private var title: TextView
    private var container: LinearLayout

    constructor(itemView: View, listener: HomeClickListener, context: Context): super(itemView){
        this.listener = listener
        this.context = context

        title = itemView.findViewById(R.id.tv_title_home_video_featured)
        container = itemView.findViewById(R.id.ll_home_video_featured)

        title.typeface = UptodownCoreApplication.tfRobotoLight
    }

    /**
     * Inflates the item against container without attaching it, so its layout params match the
     * parent. The final addView appends it, which keeps items in the order bind passes them.
     */
    private fun addVideoItem(app: AppInfo, lastItem: Boolean){
        val width = StaticResources.dpToPx(320)
        val margin = StaticResources.dpToPx(10)

        val appItem = LayoutInflater.from(context).inflate(R.layout.home_video_featured_item, container, false) as RelativeLayout

        val image: ImageView = appItem.findViewById(R.id.iv_image_video_featured_item)
        val logo: ImageView = appItem.findViewById(R.id.iv_logo_video_featured_item)
        val name: TextView = appItem.findViewById(R.id.tv_name_video_featured_item)
        val description: TextView = appItem.findViewById(R.id.tv_desc_video_featured_item)

        setItemClickListener(appItem)

        val params = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Every item gets a left margin and only the last also gets a right one. With two apps the
        // row reads margin, item, margin, item, margin.
        if(lastItem) {
            params.setMargins(margin, 0, margin, 0)
        }else {
            params.setMargins(margin, 0, 0, 0)
        }
        appItem.layoutParams = params

        appItem.isFocusable = true

        name.typeface = UptodownCoreApplication.tfRobotoBold
        description.typeface = UptodownCoreApplication.tfRobotoLight

        name.text = app.nombre
        description.text = app.descripcioncorta

        // Without a feature URL this step is skipped, and the freshly inflated image view keeps
        // its layout default.
        if(!app.getFeatureWithParams().isNullOrEmpty()){
            val transformation = RoundedCornersTransformation(StaticResources.dpToPx(10), 0)
            Picasso.get()
                .load(app.getFeatureWithParams())
                .transform(transformation)
                .into(image)
        }

        // Icon of the installed package, cached by package name
        var icon : Drawable? = null
        // An app without a package name loads its icon from the network. On a cache miss the
        // installed package is asked for its icon. A failure stores null, which reads back as a
        // miss, so the lookup runs again next time.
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
            Picasso.get()
                .load(app.getIconoWithParams())
                .transform(transformation)
                .into(logo)
        }
        container.addView(appItem)
    }

    private fun setItemClickListener(view: View){
        view.setOnClickListener {
            notifyProgramDayClicked(this, it)
        }
    }

    private fun notifyProgramDayClicked(mainViewHolder: HomeVideoFeaturedViewHolder, view: View){
        mainViewHolder.listener.onProgramDayClicked(view)
    }

    /**
     * Clearing first is needed because each addVideoItem appends. Without it, a rebound holder
     * would show the old items followed by the new ones. The == test marks any app equal to the
     * last one as last, and an empty list adds nothing.
     */
    fun bind(homeVideoFeatured: HomeAdapter.HomeFeatured){
        container.removeAllViews()
        for(app: AppInfo in homeVideoFeatured.featuredApps){
            if(app == homeVideoFeatured.featuredApps.last()){
                addVideoItem(app, true)
            }else{
                addVideoItem(app, false)
            }
        }
    }
}
