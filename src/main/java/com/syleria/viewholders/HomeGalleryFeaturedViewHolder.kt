/*
 * Shows a home-screen block for one main app: a title built from its name, a horizontal strip of
 * its screenshots, and a row with its icon, name and short description. bind sets the title,
 * attaches the same click handler to the title row, the app row and the strip, then rebuilds the
 * strip through addScreenshots and fills the app row through bindMainApp. A tap on any of the
 * three calls HomeClickListener.onMainAppClicked with only the tapped view. The app row's views
 * are found once in the constructor and reused on every bind, while screenshot views are created
 * fresh each time.
 */
package com.syleria.viewholders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.adapters.HomeAdapter
import com.syleria.core.UptodownCoreApplication
import com.syleria.listener.HomeClickListener
import com.syleria.models.AppInfo
import com.syleria.models.ScreenShot
import com.syleria.util.StaticResources
import com.syleria.views.RoundedCornersTransformation
import java.util.ArrayList

class HomeGalleryFeaturedViewHolder : RecyclerView.ViewHolder{
    private var clickListener: HomeClickListener
    private var context: Context
    private var title: TextView
    private var screenshotsContainer: LinearLayout
    private var titleLayout: RelativeLayout
    private var mainAppLayout: RelativeLayout
    private var logo: ImageView
    private var name: TextView
    private var description: TextView


    constructor(itemView: View, listener: HomeClickListener, context: Context) : super(itemView){
        this.clickListener = listener
        this.context = context

        this.title = itemView.findViewById(R.id.tv_title_home_gallery_featured)
        this.screenshotsContainer = itemView.findViewById(R.id.ll_home_gallery_featured)
        this.titleLayout = itemView.findViewById(R.id.rl_title_home_gallery_featured)
        this.mainAppLayout = itemView.findViewById(R.id.rl_gallery_featured_item)
        this.logo = itemView.findViewById(R.id.iv_logo_gallery_featured_item)
        this.name = itemView.findViewById(R.id.tv_name_gallery_featured_item)
        this.description = itemView.findViewById(R.id.tv_desc_gallery_featured_item)

        this.title.typeface = UptodownCoreApplication.tfRobotoLight
    }

    /**
     * Writes into the holder's fixed views instead of inflating new ones. Each value must
     * therefore be set on every bind, or a recycled holder would keep the previous app's data.
     */
    private fun bindMainApp(app: AppInfo){
        with(mainAppLayout){
            isFocusable = true
        }

        name.typeface = UptodownCoreApplication.tfRobotoBold
        description.typeface = UptodownCoreApplication.tfRobotoLight

        name.text = app.nombre
        description.text = app.descripcioncorta

        // Icon of the installed package, cached by package name
        var icon : Drawable? = null
        // An app without a package name skips the cache and loads its icon from the network. On a
        // cache miss the installed package is asked for its icon. If that throws, null is stored,
        // and a stored null reads back as a miss, so the lookup is tried again on the next bind.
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

        // The logo view is reused across binds, so a Picasso load started for an earlier app is
        // cancelled before the installed icon is set. Otherwise that load could finish later and
        // overwrite the icon.
        if(icon != null){
            Picasso.get().cancelRequest(logo)
            logo.setImageDrawable(icon)
        }else{
            val transformation = RoundedCornersTransformation(StaticResources.dpToPx(10), 0)
            Picasso.get().load(app.getIconoWithParams())
                .transform(transformation)
                .into(logo)
        }
    }
    /**
     * Fills the screenshot strip, which bind has cleared. Sizes come from dimension resources already converted to
     * pixels, and toInt truncates the float that getDimension returns.
     */
    private fun addScreenshots(screenShots: ArrayList<ScreenShot>){

        val horizontalHeight = context.resources.getDimension(R.dimen.gallery_feature_horizontal_height).toInt()
        val horizontalWidth = context.resources.getDimension(R.dimen.gallery_feature_horizontal_width).toInt()

        val verticalHeight = context.resources.getDimension(R.dimen.gallery_feature_vertical_height).toInt()
        val verticalWidth = context.resources.getDimension(R.dimen.gallery_feature_vertical_width).toInt()

        val margin = context.resources.getDimension(R.dimen.gallery_feature_margin).toInt()
        val radius = context.resources.getDimension(R.dimen.gallery_feature_border_radius)

        // Entries with a null or empty URL add no view. The trailing-margin test compares against
        // the list's last element, so if that entry is skipped, no view gets the right margin.
        for(screenShot in screenShots){

            if(!screenShot.urlWithParams.isNullOrEmpty()){

                val imageView = ShapeableImageView(context)

                // An imageOrientation of 1 uses the vertical width and height; every other value
                // uses the horizontal pair.
                val params = if(screenShot.imageOrientation == 1){
                    LinearLayout.LayoutParams(verticalWidth, verticalHeight)
                }else{
                    LinearLayout.LayoutParams(horizontalWidth, horizontalHeight)
                }


                // Every screenshot gets a left margin and only the last also gets a right one, so
                // the gaps are equal and the strip ends with one margin.
                if(screenShot == screenShots.last()){
                    params.setMargins(margin, 0, margin, 0)
                }else{
                    params.setMargins(margin, 0, 0, 0)
                }

                imageView.layoutParams = params

                imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                // All four corners use the same radius. It is kept as the float from getDimension,
                // because shape corner sizes are set in pixels as a Float.
                imageView.shapeAppearanceModel = imageView.shapeAppearanceModel.toBuilder()
                    .setTopRightCorner(CornerFamily.ROUNDED, radius)
                    .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                    .setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                    .setBottomRightCorner(CornerFamily.ROUNDED, radius)
                    .build()

                // The view is added with its fixed size before the image arrives, so the strip
                // lays out at once and Picasso fills each view later.
                screenshotsContainer.addView(imageView)

                Picasso.get().load(screenShot.urlWithParams)
                    .into(imageView)
            }
        }
    }

    /**
     * Each call replaces any listener the view already had, so binding the holder again does not
     * stack handlers.
     */
    private fun setItemClickListener(view: View){
        view.setOnClickListener {
            notifyMainAppClicked(this, it)
        }
    }

    private fun notifyMainAppClicked(mainViewHolder: HomeGalleryFeaturedViewHolder, view: View){
        mainViewHolder.clickListener.onMainAppClicked(view)
    }

    fun bind(homeGalleryFeatured: HomeAdapter.HomeGalleryFeatured){

        // The string resource takes the main app's name as its format argument.
        title.text = context.getString(R.string.home_fragment_download_app_title, homeGalleryFeatured.mainApp.nombre)

        setItemClickListener(this.titleLayout)
        setItemClickListener(this.mainAppLayout)
        setItemClickListener(this.screenshotsContainer)

        // Screenshots are added only for a non-empty list. isNullOrEmpty also rules out null, so
        // the !! below cannot throw. Clearing first stops a rebound holder from stacking a second
        // set, or keeping the previous app's screenshots when this one has none.
        screenshotsContainer.removeAllViews()
        if(!homeGalleryFeatured.mainApp.screenShots.isNullOrEmpty()){
            addScreenshots(homeGalleryFeatured.mainApp.screenShots!!)
        }

        // Runs after the strip is rebuilt. It fills only the app row and does not touch the
        // screenshots.
        bindMainApp(homeGalleryFeatured.mainApp)

    }
}
