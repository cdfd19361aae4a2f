package com.syleria.tv.ui.fragment

import com.syleria.UptodownApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Screenshot work runs synchronously on the caller; the returned Job covers only the wait.
 */
internal fun TvAppDetailFragment.populateScreenshotsCoroutine(): Job {
    descriptionPresenter!!.populateScreenshots(requireContext(), appInfo)
    updateScreenshotRow()
    // Only the follow-up wait runs on the IO dispatcher
    return CoroutineScope(UptodownApp.ioDispatcher).launch {
        awaitFragment()
    }
}
