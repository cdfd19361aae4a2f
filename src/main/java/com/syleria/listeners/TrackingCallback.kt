package com.syleria.listeners

/**
 * Told when an update check run starts and ends.
 */
interface TrackingCallback {
    fun onTrackingStart()
    fun onTrackingFinish()
}
