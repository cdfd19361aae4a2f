/*
 * Builds the backup name from the backup folder, the package name and the version code, then
 * copies the APK paths the package manager reports, telling the listener about each stage. When
 * there are no split APKs, backupApp hands off to backupApk; otherwise the base and all splits go
 * into one zip. Both paths call prepare first and then stream through copy, which reports a
 * running percentage.
 */
package com.syleria.util

import android.content.Context
import com.syleria.listener.BackupListener
import com.syleria.models.App
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Copies an installed app's APK into the backup folder; an app split in several APKs is zipped
 * into one .xapk.
 */
class BackupAppUtil(private val listener: BackupListener) {

    fun backupApp(context: Context, app: App) {
        val info = context.packageManager.getApplicationInfo(app.packagename!!, 0)
        val name = Utils.getPathBackup(context) + app.packagename + "_" + app.versionCode
        val splits = info.splitSourceDirs
        if (splits.isNullOrEmpty()) {
            backupApk(context, app, "$name.apk")
            return
        }
        val files = listOf(File(info.sourceDir)) + splits.map { File(it) }
        if (!prepare(name, files)) return
        listener.zipping()
        try {
            ZipOutputStream(FileOutputStream("$name.xapk")).use { zip ->
                var done = 0L
                // Progress runs over the summed size of all files, so it climbs once across the
                // whole archive: with an 80 MB base and a 20 MB split, it reaches 80 when the base
                // is done.
                val total = files.sumOf { it.length() }
                for (file in files) {
                    zip.putNextEntry(ZipEntry(file.name))
                    done = copy(FileInputStream(file), zip, done, total)
                    zip.closeEntry()
                }
            }
            listener.backupFinished("$name.xapk")
        } catch (e: Exception) {
            listener.backupFailed(e.message)
        }
    }

    fun backupApk(context: Context, app: App, backupFile: String) {
        val source = File(context.packageManager.getApplicationInfo(app.packagename!!, 0).sourceDir)
        if (!prepare(backupFile, listOf(source))) return
        try {
            FileOutputStream(backupFile).use { copy(FileInputStream(source), it, 0, source.length()) }
            listener.backupFinished(backupFile)
        } catch (e: Exception) {
            listener.backupFailed(e.message)
        }
    }

    private fun prepare(target: String, files: List<File>): Boolean {
        listener.backupStarted()
        val dir = File(target).parentFile!!
        dir.mkdirs()
        // Free space is compared with the source size before anything is written; after
        // notEnoughSpace it returns false so the caller stops.
        if (dir.usableSpace < files.sumOf { it.length() }) {
            listener.notEnoughSpace()
            return false
        }
        return true
    }

    private fun copy(input: InputStream, output: OutputStream, start: Long, total: Long): Long {
        var done = start
        input.use {
            val buffer = ByteArray(8192)
            var n = it.read(buffer)
            while (n > 0) {
                output.write(buffer, 0, n)
                done += n
                // coerceAtLeast(1) avoids dividing by zero for an empty source; for example, 5 MB
                // done of 20 MB gives 25.
                listener.updateProgress((done * 100 / total.coerceAtLeast(1)).toInt())
                n = it.read(buffer)
            }
        }
        return done
    }
}
