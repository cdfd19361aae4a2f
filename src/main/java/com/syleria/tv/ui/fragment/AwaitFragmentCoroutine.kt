/*
 * Suspends until the fragment's awaitFragment returns, adding no other behavior.
 */
package com.syleria.tv.ui.fragment

internal suspend fun TvAppDetailFragment.awaitFragmentCoroutine() {
    awaitFragment()
}
