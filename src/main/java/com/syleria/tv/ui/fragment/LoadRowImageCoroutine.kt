/*
 * Loads the app icon through Picasso with a blocking call, sets it on the overview row, then
 * starts the entrance transition on the main dispatcher.
 */
package com.syleria.tv.ui.fragment

import androidx.leanback.widget.DetailsOverviewRow

import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.UptodownApp

import java.io.IOException

import kotlinx.coroutines.withContext

internal suspend fun TvAppDetailFragment.loadRowImageCoroutine(row: DetailsOverviewRow) {
    try {
        row.setImageBitmap(
            context,
            Picasso.get()
                .load(appInfo!!.iconoWithParams)
                .placeholder(R.drawable.ic_launcher)
                .get()
        )
    } catch (e: IOException) {
        e.printStackTrace()
    }

    // Also reached after an IOException, so a failed icon load still starts the entrance
    // transition.
    withContext(UptodownApp.mainDispatcher) {
        startEntranceCoroutine()
    }
}
