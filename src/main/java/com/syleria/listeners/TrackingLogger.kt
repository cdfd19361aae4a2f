package com.syleria.listeners

/**
 * Receives the log of an update check run, and chooses the API it runs against.
 */
interface TrackingLogger {
    fun isDefaultApi(): Boolean
    fun log(text: String)
}
