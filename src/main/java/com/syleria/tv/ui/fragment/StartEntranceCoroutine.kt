/*
 * Starts the fragment's entrance transition, which the image loader calls on the main dispatcher.
 */
package com.syleria.tv.ui.fragment

internal fun TvAppDetailFragment.startEntranceCoroutine() {
    startEntranceTransition()
}
