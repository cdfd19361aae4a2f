/*
 * Loads the image for detailsOverviewRow, throwing NullPointerException if that row is null.
 */
package com.syleria.tv.ui.fragment

internal suspend fun TvAppDetailFragment.loadRowDataCoroutine() {
    loadRowImage(detailsOverviewRow!!)
}
