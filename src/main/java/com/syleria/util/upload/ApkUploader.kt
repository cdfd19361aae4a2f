/*
 * POSTs an APK's raw bytes, with its MD5 and SHA-1 in headers, and reports whether the server
 * answered with a 2xx status. The outcome is logged when a logger is given.
 */
package com.syleria.util.upload

import android.content.Context
import com.syleria.listeners.TrackingLogger
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads an installed APK to the address the server asked for it at.
 */
class ApkUploader {
    fun upload(context: Context, path: String, md5: String?, sha1: String?, logger: TrackingLogger?, url: String): Boolean {
        val file = File(path)
        // Built outside the try, so a malformed URL or a failure to open the connection reaches
        // the caller instead of returning false.
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // The body must then be exactly file.length() bytes.
            connection.setFixedLengthStreamingMode(file.length())
            connection.setRequestProperty("Content-Type", "application/vnd.android.package-archive")
            connection.setRequestProperty("X-Md5", md5)
            connection.setRequestProperty("X-Sha1", sha1)
            connection.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
            val status = connection.responseCode
            logger?.log("upload $md5: $status")
            status in 200..299
        } catch (e: Exception) {
            logger?.log("upload $md5 failed: ${e.message}")
            false
        } finally {
            connection.disconnect()
        }
    }
}
