/*
 * Leanback presenter for installed apps. onCreateViewHolder builds a focusable square
 * ImageCardView, onBindViewHolder fills it from an App, and onUnbindViewHolder drops its images
 * before reuse. Icons come from the device's package manager rather than the server.
 */
package com.syleria.tv.presenter

import android.content.pm.PackageManager
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.syleria.R
import com.syleria.models.App

/**
 * Card of an installed app: its icon, name and version; an outdated app carries the updates badge.
 */
class TvMyAppsPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context)
        // Both focus flags are set so the card can be reached and highlighted with a remote's
        // D-pad.
        card.isFocusable = true
        card.isFocusableInTouchMode = true
        val size = parent.resources.getDimensionPixelSize(R.dimen.tv_card_height)
        card.setMainImageDimensions(size, size)
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val app = item as App
        val card = viewHolder.view as ImageCardView
        val pm = card.context.packageManager
        card.titleText = app.name
        card.contentText = app.versionName
        card.mainImage = try {
            // A package that is no longer installed throws NameNotFoundException, and the launcher
            // icon is shown instead. A null packagename throws NullPointerException here instead.
            pm.getApplicationIcon(app.packagename!!)
        } catch (e: PackageManager.NameNotFoundException) {
            ContextCompat.getDrawable(card.context, R.drawable.ic_launcher)
        }
        // The badge is cleared for every other status because a recycled card may still carry the
        // badge of an outdated app.
        card.badgeImage = if (app.status == App.Status.OUTDATED) {
            ContextCompat.getDrawable(card.context, R.drawable.tv_ic_updates)
        } else null
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val card = viewHolder.view as ImageCardView
        // Drops both drawables so a recycled card neither shows the previous app nor keeps its
        // icon alive.
        card.badgeImage = null
        card.mainImage = null
    }
}
