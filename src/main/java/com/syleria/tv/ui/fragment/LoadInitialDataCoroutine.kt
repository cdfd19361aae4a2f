/*
 * Suspending wrapper that runs the fragment's loadInitialData and nothing else.
 */
package com.syleria.tv.ui.fragment

internal suspend fun TvAppDetailFragment.loadInitialDataCoroutine() {
    loadInitialData()
}
