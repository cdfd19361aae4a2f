/*
 * Builds focusable Leanback ImageCardView cards and fills them from one of two item types. An
 * AppInfo gets a title, a two-line description and a square icon that Picasso loads over a
 * placeholder. A TvSeeMoreItem gets a half-size local drawable, heavy padding and no text.
 * onCreateViewHolder resolves the colors and the placeholder into fields that every card shares,
 * and onBindViewHolder relies on them. An anonymous ImageCardView subclass repaints the card on
 * each selection change, and unbinding cancels the icon load so a recycled card starts empty.
 */
package com.syleria.tv.presenter

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter

import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.core.UptodownCoreApplication
import com.syleria.models.AppInfo
import com.syleria.tv.model.TvSeeMoreItem
import com.syleria.util.Utils

class TvCardPresenter : Presenter() {

    /**
     * These hold -1 until onCreateViewHolder resolves them; each create call overwrites them for
     * every card this presenter made.
     */
    private var selectedBackgroundColor = -1
    private var unselectedBackgroundColor = -1
    private var unselectedTextColor = -1
    private var selectedTextColor = -1

    /**
     * Set in onCreateViewHolder; the AppInfo branch dereferences it with !!, so binding before any
     * create would throw.
     */
    private var placeholderDrawable: Drawable? = null

    /**
     * Paints the card and its info area the same background, and both text views the matching text
     * color; a view missing from the card is skipped through the nullable lookups.
     */
    private fun applySelectionColors(imageCardView: ImageCardView, selected: Boolean) {
        val bg = if (selected) selectedBackgroundColor else unselectedBackgroundColor
        val fg = if (selected) selectedTextColor else unselectedTextColor
        imageCardView.setBackgroundColor(bg)
        imageCardView.findViewById<View?>(R.id.info_field)?.setBackgroundColor(bg)
        imageCardView.findViewById<TextView?>(R.id.title_text)?.setTextColor(fg)
        imageCardView.findViewById<TextView?>(R.id.content_text)?.setTextColor(fg)
    }

    /**
     * Only AppInfo and TvSeeMoreItem are drawn; any other item leaves the card as its previous
     * bind left it.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val imageCardView = viewHolder.view as ImageCardView

        when (item) {
            is AppInfo -> {
                imageCardView.titleText = item.name
                imageCardView.contentText = item.shortDescription

                // Visibility and color are reset because a recycled card may last have shown a
                // TvSeeMoreItem, which hides both text views.
                imageCardView.findViewById<TextView?>(R.id.title_text)?.apply {
                    visibility = View.VISIBLE
                    setTextColor(unselectedTextColor)
                    typeface = UptodownCoreApplication.tfRobotoBold
                }
                imageCardView.findViewById<TextView?>(R.id.content_text)?.apply {
                    visibility = View.VISIBLE
                    setTextColor(unselectedTextColor)
                    typeface = UptodownCoreApplication.tfRobotoRegular
                    // Both maxLines and setLines are set to 2, so a one-line description still
                    // takes two lines and cards keep one height.
                    maxLines = 2
                    setLines(2)
                }

                val res = imageCardView.resources
                val mainImageHeight = res.getDimensionPixelSize(R.dimen.tv_card_height)
                // Width also reads tv_card_height, so the icon area is square; a 200px dimension
                // gives 200x200.
                val mainImageWidth = res.getDimensionPixelSize(R.dimen.tv_card_height)
                imageCardView.setMainImageDimensions(mainImageWidth, mainImageHeight)

                Picasso.get().load(item.iconoWithParams)
                    .placeholder(placeholderDrawable!!)
                    .into(imageCardView.mainImageView)

                // Padding is set on every bind because a recycled see-more card carries five times
                // this value.
                val padding = Utils.dpToPx(9)
                imageCardView.setPadding(padding, padding, padding, padding)
            }

            is TvSeeMoreItem -> {
                val res = imageCardView.resources
                // Half the card height on each side with integer division: 200px gives 100x100,
                // 201px also gives 100.
                imageCardView.setMainImageDimensions(
                    res.getDimensionPixelSize(R.dimen.tv_card_height) / 2,
                    res.getDimensionPixelSize(R.dimen.tv_card_height) / 2
                )
                // Multiplied after conversion to pixels; if dpToPx(9) returned 27, the padding
                // would be 135.
                val padding = Utils.dpToPx(9) * 5
                imageCardView.setPadding(padding, padding, padding, padding)
                imageCardView.setMainImage(item.drawable)

                // GONE removes the text views from layout and clearing the text drops the previous
                // app's title and description.
                imageCardView.findViewById<TextView?>(R.id.title_text)?.apply {
                    visibility = View.GONE
                    text = ""
                }
                imageCardView.findViewById<TextView?>(R.id.content_text)?.apply {
                    visibility = View.GONE
                    text = ""
                }
            }
        }
    }

    /**
     * Returns null without a view when the parent has no context; otherwise re-reads colors and
     * the placeholder on every call.
     */
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder? {
        if (parent.context == null) return null

        unselectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.blanco)
        selectedBackgroundColor = ContextCompat.getColor(parent.context, R.color.azul_xapk_pressed)
        unselectedTextColor = ContextCompat.getColor(parent.context, R.color.negro)
        selectedTextColor = ContextCompat.getColor(parent.context, R.color.blanco)
        placeholderDrawable = parent.resources.getDrawable(R.drawable.ic_launcher)

        // Overriding setSelected makes the colors follow Leanback's selection; they are applied
        // before the base call.
        val imageCardView = object : ImageCardView(parent.context) {
            override fun setSelected(selected: Boolean) {
                applySelectionColors(this, selected)
                super.setSelected(selected)
            }
        }
        imageCardView.isFocusable = true
        imageCardView.isFocusableInTouchMode = true
        // Paints the unselected colors up front, so a card that has never been selected still
        // matches the others.
        applySelectionColors(imageCardView, false)
        return ViewHolder(imageCardView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val imageCardView = viewHolder.view as ImageCardView
        // Cancels a pending icon load and clears the images, so a recycled card does not show the
        // previous item, briefly or once its icon arrives.
        Picasso.get().cancelRequest(imageCardView.mainImageView)
        imageCardView.badgeImage = null
        imageCardView.mainImage = null
    }
}
