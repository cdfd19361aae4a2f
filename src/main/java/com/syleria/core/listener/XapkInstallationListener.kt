/*
 * Callback contract for an XAPK install to report unzipping, installing, low space, failure and
 * percentage progress.
 */
package com.syleria.core.listener

import java.io.File

interface XapkInstallationListener {
    fun unzippingApk()
    fun unzippedApk(file: File?)
    fun installingApk()
    fun notEnoughSpace()
    fun unzippingObb(file: File?)
    fun installationFailed(errorMsg: String?)
    fun updateProgress(percent: Int)
}
