/*
 * Passes a possibly null download straight to the fragment's bindDownload.
 */
package com.syleria.tv.ui.fragment

import com.syleria.models.Download

internal fun TvAppDetailFragment.applyDownloadCoroutine(download: Download?) {
    bindDownload(download)
}
