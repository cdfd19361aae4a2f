package com.syleria.listener

/**
 * Follows the backup of an installed app's files.
 */
interface BackupListener {
    fun backupStarted()
    fun zipping()
    fun backupFinished(filename: String)
    fun backupFailed(errorMsg: String?)
    fun updateProgress(progress: Int)
    fun notEnoughSpace()
}
