/*
 * Fills related posts, and any exception, even from a null presenter, is only printed.
 */
package com.syleria.tv.ui.fragment

internal fun TvAppDetailFragment.populateRelatedPostsCoroutine() {
    try {
        descriptionPresenter!!.populateRelatedPosts(context, appInfo)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
