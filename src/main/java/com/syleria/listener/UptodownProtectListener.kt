package com.syleria.listener

/**
 * The security check's header in a list of installed apps.
 */
interface UptodownProtectListener {
    fun onCheckUptodownProtectClicked()
    fun onWarningClicked()
}
