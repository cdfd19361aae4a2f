/*
 * Downloads a package file for each start request on a background task, showing a notification and
 * reporting progress both to a database record and to a shared result receiver. onStartCommand
 * reads the URL, package name, version and expected SHA-512 from the extras and starts a
 * DownloadTask. The task resolves redirects, names the file, resumes or restarts it, streams it to
 * the downloads folder, checks the hash and reads the archive's package name. The static
 * downloading, cancelled and expected-hash flags are shared between the service, the task and
 * outside callers through isDownloading, isExpectedHash and setCancelled. When the task ends, its
 * message is shown as a toast and the service stops for that start id.
 */
package com.syleria.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.syleria.UptodownApp;
import com.syleria.activities.InstallerActivity;
import com.syleria.activities.SettingsPreferences;
import com.syleria.lite.R;
import com.syleria.models.Apk;
import com.syleria.models.App;
import com.syleria.models.Download;
import com.syleria.models.Update;
import com.syleria.util.DatabaseHelper;
import com.syleria.util.FileHashUtils;
import com.syleria.util.NotificationHelper;
import com.syleria.util.PathUtils;
import com.syleria.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadApkService extends Service {
    private NotificationManager notificationManager;
    /**
     * Passed back into NotificationHelper on each build and replaced by the builder it returns.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so isDownloading can be read without a service instance; set by each start and
     * cleared when the task's result is shown or the start fails.
     */
    private static boolean dowloading = false;
    /**
     * Read by the task's copy loop before each chunk; it becomes true through setCancelled or when
     * the download no longer exists mid-transfer, and each start command clears it.
     */
    private static boolean cancelled = false;
    /**
     * This field and the two version fields are set only when their extra is present, so a start
     * without them keeps the values of the previous start.
     */
    private boolean isOldVersion;
    /**
     * SHA-512 the finished file must match, compared case-insensitively; null means no check.
     * Static so isExpectedHash can compare against it; it is cleared on several failure paths and
     * when the result is shown.
     */
    private static String expectedSha512 = null;
    /**
     * Preferred over versionName as the file-name suffix, and stored with the download record.
     */
    private String versionCode;
    private String versionName;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The shared flags are reset before the extras are read, so a new start also clears a
            // cancel request and expected hash that a running task may still read.
            dowloading = true;
            cancelled = false;
            expectedSha512 = null;

            Bundle mBundle = intent.getExtras();
            if (mBundle == null || mBundle.containsKey("apk_url") == false) {
                dowloading = false;
                expectedSha512 = null;
                stopSelf(startId);
            } else {

                Apk apk = new Apk();

                // Optional here; after the download it is replaced by the package name read from
                // the archive when that parse succeeds.
                if (mBundle.containsKey("update_packagename")){
                    apk.setPackageName(mBundle.getString("update_packagename"));
                }

                if(mBundle.containsKey("isOldVersion")){
                    isOldVersion = mBundle.getBoolean("isOldVersion");
                }
                if (mBundle.containsKey("versioncode")){
                    versionCode = mBundle.getString("versioncode");
                }
                if (mBundle.containsKey("versionname")){
                    versionName = mBundle.getString("versionname");
                }
                if (mBundle.containsKey("sha512")) {
                    expectedSha512 = mBundle.getString("sha512");
                }

                apk.setUrl(mBundle.getString("apk_url"));
                // Logs a custom analytics event with the package name, which may still be null at
                // this point.
                Answers.getInstance().logCustom(new CustomEvent("Download Start").putCustomAttribute("packagename", apk.getPackageName()));
                // execute() uses AsyncTask's default serial executor, so downloads from several
                // starts run one after another.
                new DownloadTask(apk,startId,this).execute();
            }

        } catch (Exception e) {
            // A restart with a null intent, or a failed setup, downloads nothing.
            e.getMessage();
            dowloading = false;
            expectedSha512 = null;
            stopSelf(startId);
        }
        // START_STICKY asks the system to recreate the service if its process is killed while
        // started.
        return START_STICKY;
    }

    /**
     * Skipped when the receive-notifications setting is off; builds with the flag true and posts
     * under the shared downloads id.
     */
    private void showProgressNotification() {
        try {
            if (SettingsPreferences.Companion.isReceiveNotifications(getApplicationContext())) {
                notificationBuilder = NotificationHelper.buildDownloadNotification(notificationBuilder, true,this);
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }
                notificationManager.notify(NotificationHelper.ID_DOWNLOADS, notificationBuilder.build());
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Called from the copy loop on each progress report; it builds and posts in the same way as
     * showProgressNotification.
     */
    private void showFinishedNotification() {
        try {
            if (SettingsPreferences.Companion.isReceiveNotifications(getApplicationContext())) {
                notificationBuilder = NotificationHelper.buildDownloadNotification(notificationBuilder, true,this);
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }
                notificationManager.notify(NotificationHelper.ID_DOWNLOADS, notificationBuilder.build());
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    /**
     * Builds with the flag false and shows the error text when file is null. With open true the
     * notification is removed only if NotificationHelper.activeCount is zero; with open false it
     * is cancelled and posted again unless NotificationHelper.isHidden() is true. Callers pass
     * open true only together with a non-null file.
     */
    private void onDownloadFinished(File file, boolean open) {
        try {
            if (SettingsPreferences.Companion.isReceiveNotifications(getApplicationContext())) {
                notificationBuilder = NotificationHelper.buildDownloadNotification(notificationBuilder, false,this);
                if (file == null) {
                    notificationBuilder.setContentText(getString(R.string.descarga_error));
                }
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }
                if (open) {
                    if (NotificationHelper.activeCount == 0 && (notificationManager != null)) {
                        notificationManager.cancel(NotificationHelper.ID_DOWNLOADS);
                    }

                } else {
                    if (notificationManager != null) {
                        notificationManager.cancel(NotificationHelper.ID_DOWNLOADS);
                        if (!NotificationHelper.isHidden()) {
                            notificationManager.notify(NotificationHelper.ID_DOWNLOADS, notificationBuilder.build());
                        }
                    }
                }
            }
            // Opening does not depend on the notification setting; the file type is taken from its
            // name, and other extensions open nothing.
            if (open){
                if (file.getName().endsWith(".apk")){
                    InstallerActivity.startInstall(this, file, true);
                } else if (file.getName().endsWith(".xapk")){
                    // An .xapk is handed to InstallerActivity through the realPath extra, while an
                    // .apk goes to its install helper.
                    Intent intent = new Intent(getApplicationContext(), InstallerActivity.class);
                    intent.putExtra("realPath",file.getAbsolutePath());
                    // A service is not an activity context, so FLAG_ACTIVITY_NEW_TASK is needed to
                    // start the installer screen from here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

    }

    /**
     * Fetches the manager lazily like the other notification methods, but runs whatever the
     * notification setting is.
     */
    private void cancelNotification(int id) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * True from a start command until the task's result is shown, or until a start without a URL
     * or a failed setup is stopped.
     */
    public static boolean isDownloading() {
        return dowloading;
    }

    /**
     * Compares case-insensitively with the hash of the current download; a null argument, or no
     * expected hash, gives false.
     */
    public static boolean isExpectedHash(String apkSHA512){
        if (apkSHA512 == null){
            return false;
        } else {
            return apkSHA512.equalsIgnoreCase(expectedSha512);
        }
    }

    /**
     * Each call overwrites the flag: a matching hash stops the running copy loop before its next
     * chunk, while a different or null hash sets it back to false.
     */
    public static void setCancelled(String apkSHA512) {
        cancelled = isExpectedHash(apkSHA512);
    }

    /**
     * The service is held weakly; once it has been collected, downloadApk returns an empty string
     * and showResult neither toasts nor stops anything.
     */
    private static class DownloadTask extends AsyncTask<Void, Void, String> {

        private Apk apk;
        private int startId;
        private WeakReference<DownloadApkService> serviceRef;
        /**
         * Null until the record is created just before copying begins.
         */
        private Download download;
        /**
         * Response length plus any bytes already on disk; the denominator of the progress
         * percentage.
         */
        private int totalBytes;
        private int downloadedBytes;

        private DownloadTask(Apk apk, int startId, DownloadApkService context) {
            this.apk = apk;
            this.startId = startId;
            serviceRef = new WeakReference<>(context);
        }

        /**
         * Runs off the main thread; onPostExecute then receives the returned message on the main
         * thread.
         */
        @Override
        protected String doInBackground(Void... voids) {
            return downloadApk();
        }

        @Override
        protected void onPostExecute(String message) {
            showResult(message);
        }

        /**
         * Returns the text to toast. The steps run in order: resolve redirects, derive the file
         * name, prepare the folder, choose resume or restart, check status, size and free space,
         * register the record, copy with progress, then verify the hash and package and finish.
         */
        protected String downloadApk() {
            DownloadApkService context = serviceRef.get();
            if (context != null) {
                // Posted before the first request, so the notification is visible while redirects
                // are resolved.
                context.showProgressNotification();

                InputStream stream = null;
                FileOutputStream fOut = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(apk.getUrl());
                    connection = (HttpURLConnection) url.openConnection();
                    // Redirects are handled by hand on this first connection so the final URL is
                    // known; it is reused for a Range request, and its path gives the file
                    // extension.
                    connection.setInstanceFollowRedirects(false);

                    // Follow redirects until a 2xx response is received
                    int responseCode = connection.getResponseCode();
                    boolean redirect = !(responseCode >= 200 && responseCode < 300);
                    while (redirect) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) {
                            return context.getString(R.string.descarga_error);
                        }
                        url = new URL(location);
                        connection.disconnect();
                        connection = (HttpURLConnection) url.openConnection();
                        responseCode = connection.getResponseCode();
                        // Example: 302, then 301, then 200 runs the loop twice and ends on the 200
                        // connection; a 404 from a redirect target returns the error text at once.
                        if (responseCode < 200 || responseCode >= 400) {
                            return context.getString(R.string.descarga_error);
                        }
                        // A 3xx answer repeats the loop with its own Location header; a 2xx ends
                        // it.
                        redirect = responseCode >= 300;
                    }
                    // The extension of the file name that ends the URL's path
                    String path = connection.getURL().getPath();
                    // Example: path /files/app-release.xapk gives the last segment
                    // app-release.xapk and the extension .xapk; path /dl/123 gives no extension.
                    String lastSegment = path.substring(path.lastIndexOf("/") + 1);
                    String extension = lastSegment.contains(".") ? lastSegment.substring(lastSegment.lastIndexOf(".")) : "";
                    // Example: package com.example.app, versionCode 120 and extension .apk give
                    // com.example.app120.apk. Without a code the version name is used; without
                    // either, the current time in milliseconds is used, which makes each such
                    // download a new file.
                    if (context.versionCode != null) {
                        apk.setFileName(apk.getPackageName() + context.versionCode + extension);
                    } else if (context.versionName == null) {
                        apk.setFileName(apk.getPackageName() + String.valueOf(System.currentTimeMillis()) + extension);
                    } else {
                        apk.setFileName(apk.getPackageName() + context.versionName + extension);
                    }

                    // The downloads folder comes from PathUtils; if it is missing and cannot be
                    // created, code 203 is sent with an empty bundle and the download stops.
                    File root = new File(new PathUtils().getPathDownloads(context));
                    if (!root.exists()) {

                        if (!root.mkdirs()) {
                            if (Utils.downloadApkReceiver != null) {
                                Bundle bundle = new Bundle();
                                Utils.downloadApkReceiver.send(203, bundle);
                            }
                            expectedSha512 = null;
                            return apk.getFileName() + " " + context.getString(R.string.descarga_error);
                        }
                    }
                    if (apk.getFileName() == null) {
                        return context.getString(R.string.descarga_error);
                    }
                    File apkFile = new File(root, apk.getFileName());
                    int existingBytes = 0;
                    boolean isValidApk = false;
                    // A file of the same name left by an earlier attempt decides the mode: it
                    // counts as complete if the package manager reads it as an archive with a
                    // version name.
                    if (apkFile.exists()) {
                        existingBytes = (int) apkFile.length();
                        if (existingBytes > 0) {
                            try {
                                PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                                if (packageInfo != null && packageInfo.versionName != null) {
                                    isValidApk = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A file that makes the parser throw is treated as empty, so it is
                                // overwritten instead of resumed.
                                existingBytes = 0;
                            }
                        }
                    }

                    // Resume a partial file; a complete, readable package is downloaded again
                    if (existingBytes > 0 && !isValidApk) {
                        connection.disconnect();
                        connection = (HttpURLConnection) url.openConnection();
                        // Example: 3,000,000 bytes on disk sends Range bytes=3000000- to the final
                        // URL from the redirect loop and appends to the file.
                        connection.setRequestProperty("Range", "bytes=" + existingBytes + "-");
                        fOut = new FileOutputStream(apkFile, true);
                    } else {
                        fOut = new FileOutputStream(apkFile);
                        existingBytes = 0;
                    }

                    // On the reused connection, which has already answered, connect() does nothing
                    // more and getResponseCode returns the stored status.
                    connection.connect();
                    int statusCode = connection.getResponseCode();
                    // A non-2xx status deletes the file, posts the error notification, logs a
                    // failure event and sends code 203.
                    if (statusCode < 200 || statusCode >= 300) {
                        fOut.close();
                        connection.disconnect();
                        expectedSha512 = null;
                        if (download != null) {
                            download.setError(1);

                            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
                            dbHelper.open();
                            dbHelper.deleteDownload(download.getFileName());
                            dbHelper.close();
                        }

                        context.onDownloadFinished(null, false);
                        Utils.deleteDownloadedFile(context.getApplicationContext(), apk.getFileName());

                        Answers.getInstance().logCustom(new CustomEvent("Download fail").putCustomAttribute("packagename", apk.getPackageName()));

                        if (Utils.downloadApkReceiver != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("download", download);
                            Utils.downloadApkReceiver.send(203, bundle);
                        }
                        return apk.getFileName() + " " + context.getString(R.string.descarga_error);
                    }
                    if (existingBytes > 0 && statusCode != HttpURLConnection.HTTP_PARTIAL) {
                        // The server sent the whole file, not the rest: it is written from the start.
                        fOut.close();
                        fOut = new FileOutputStream(apkFile);
                        existingBytes = 0;
                    }
                    stream = connection.getInputStream();

                    totalBytes = connection.getContentLength();
                    long freeSpace = root.getUsableSpace();
                    // getContentLength gives -1 when the server sends no length; the download is
                    // then treated as an expired link, and the file and its record are deleted
                    // without a receiver message.
                    if (totalBytes == -1) {
                        stream.close();
                        fOut.close();
                        connection.disconnect();
                        Utils.deleteDownloadedFile(context.getApplicationContext(), apk.getFileName());

                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
                        dbHelper.open();
                        dbHelper.deleteDownload(apk.getFileName());
                        dbHelper.close();
                        return context.getString(R.string.url_expired);
                    } else {
                        // For a resumed transfer the response length covers only the rest.
                        // Example: 2,000,000 remaining plus 3,000,000 on disk makes totalBytes
                        // 5,000,000, and the free-space check compares the folder's usable space
                        // with that full size.
                        totalBytes += existingBytes;
                        if (freeSpace <= totalBytes) {
                            stream.close();
                            fOut.close();
                            connection.disconnect();
                            Utils.deleteDownloadedFile(context.getApplicationContext(), apk.getFileName());

                            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
                            dbHelper.open();
                            dbHelper.deleteDownload(apk.getFileName());
                            dbHelper.close();

                            Answers.getInstance().logCustom(new CustomEvent("Download fail").putCustomAttribute("packagename", apk.getPackageName()));

                            if (Utils.downloadApkReceiver != null) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("download", download);
                                Utils.downloadApkReceiver.send(203, bundle);
                            }

                            return apk.getFileName() + " " + context.getString(R.string.no_free_space);
                        }
                    }

                    // Progress counts from the bytes already on disk, so a resumed download starts
                    // at its real percentage.
                    downloadedBytes = existingBytes;

                    byte data[] = new byte[8192];
                    int count;
                    int status;
                    DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
                    dbHelper.open();
                    //Se inserta una nueva descarga en la BD
                    download = new Download();
                    download.setFileName(apk.getFileName());
                    download.setPackageName(apk.getPackageName());
                    download.setUrl(apk.getUrl());
                    download.setSize(totalBytes);
                    download.setVersionCode(context.versionCode);

                    // An existing row is updated first, and a new one is inserted only when the
                    // update changed no row.
                    int updatedRows = dbHelper.updateDownload(download);

                    if (updatedRows < 1) {
                        dbHelper.insertDownload(download);
                    }

                    //Enviamos a broadcast la nueva descarga
                    if (Utils.downloadApkReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("download", download);
                        // Code 200 announces the new record to the receiver before any byte is
                        // copied.
                        Utils.downloadApkReceiver.send(200, bundle);
                    }
                    //Se actualiza la base de datos si hemos descargado una actualización
                    if (apk.getPackageName() != null) {
                        // If an update entry exists for this package, it is pointed at the
                        // downloaded file name.
                        Update update = dbHelper.getUpdate(apk.getPackageName());
                        if (update != null) {
                            update.setFileName(apk.getFileName());
                            update.setPackageName(apk.getPackageName());
                            dbHelper.updateUpdate(update);
                        }
                    }
                    // These hold the last report, so progress is reported after a gain of more
                    // than ten percentage points or after a second with new bytes, not after every
                    // 8192-byte chunk.
                    int lastStatus = 0;
                    long lastReceived = System.currentTimeMillis();
                    int lastDownloadedBytes = 0;

                    // The loop ends when read returns 0 or less, as at end of stream, or when
                    // cancelled turns true between chunks.
                    while (!cancelled && ((count = stream.read(data, 0, data.length)) > 0)) {
                        fOut.write(data, 0, count);
                        downloadedBytes += count;
                        // Example: 2,500,000 of 5,000,000 bytes gives status 50.
                        status = (int) ((downloadedBytes * 100.0) / totalBytes);
                        // && binds tighter than ||, so this reads: more than ten points since the
                        // last report, or more than 1000 ms since it with new bytes. Example: with
                        // lastStatus 20, status 31 reports at once, while status 25 waits for the
                        // second to pass.
                        if (status > (lastStatus + 10) || System.currentTimeMillis() > (lastReceived + 1000) && downloadedBytes > lastDownloadedBytes) {
                            lastReceived = System.currentTimeMillis();
                            lastDownloadedBytes = downloadedBytes;
                            download.setProgress(status);
                            // Each report stores the progress, refreshes the notification and
                            // checks Utils.downloadExists; when that gives false, the copy is
                            // treated as cancelled.
                            dbHelper.updateDownload(download);
                            lastStatus = status;
                            context.showFinishedNotification();
                            if (Utils.downloadExists(context.getApplicationContext(), apk.getFileName())) {

                                if (Utils.downloadApkReceiver != null) {
                                    Bundle bundle = new Bundle();
                                    download.setProgress(status);
                                    download.setDownloadedBytes(downloadedBytes);
                                    bundle.putParcelable("download", download);
                                    // Code 201 carries the percentage and the byte count to the
                                    // receiver.
                                    Utils.downloadApkReceiver.send(201, bundle);
                                }

                            } else {
                                cancelled = true;
                            }

                        }


                    }
                    stream.close();
                    fOut.close();
                    connection.disconnect();
                    // A cancel deletes the record, removes the notification and sends code 203
                    // before returning the cancelled message.
                    if (cancelled) {
                        dbHelper.deleteDownload(apk.getFileName());
                        dbHelper.close();

                        context.cancelNotification(NotificationHelper.ID_DOWNLOADS);
                        if (Utils.downloadApkReceiver != null) {
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("download", download);
                            Utils.downloadApkReceiver.send(203, bundle);
                        }

                        return apk.getFileName() + " " + context.getString(R.string.download_cancelled);
                    }

                    PackageInfo packageInfo = null;
                    String fileHash = null;
                    // With an expected hash, the whole file is hashed after the stream closes; a
                    // case-insensitive mismatch deletes the file and its record and ends as an
                    // error.
                    if(expectedSha512!=null){
                        fileHash = FileHashUtils.computeSha512(apkFile.getAbsolutePath());
                        if (!expectedSha512.equalsIgnoreCase(fileHash)) {
                            expectedSha512 = null;
                            download.setError(1);
                            dbHelper.deleteDownload(download.getFileName());
                            dbHelper.close();

                            context.onDownloadFinished(null, false);
                            Utils.deleteDownloadedFile(context.getApplicationContext(), apk.getFileName());

                            Answers.getInstance().logCustom(new CustomEvent("Download fail").putCustomAttribute("packagename", apk.getPackageName()));

                            if (Utils.downloadApkReceiver != null) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("download", download);
                                Utils.downloadApkReceiver.send(203, bundle);
                            }
                            return apk.getFileName() + " " + context.getString(R.string.descarga_error);
                        }
                    }
                    // The archive's own package name replaces the one from the extras, so the
                    // record and the installed-app check below use it; a failed parse keeps the
                    // earlier name.
                    if(expectedSha512==null || expectedSha512.equalsIgnoreCase(fileHash)) {
                        try {
                            packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (packageInfo != null) {
                                apk.setPackageName(packageInfo.packageName);
                                download.setPackageName(apk.getPackageName());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Success clears any earlier error on the record and marks it complete at 100.
                    download.setProgress(100);
                    download.setError(0);
                    dbHelper.updateDownload(download);
                    dbHelper.close();
                    // A normal download opens the installer only while the app is in the
                    // foreground; otherwise only the notification is refreshed.
                    if (!context.isOldVersion) {

                        context.onDownloadFinished(apkFile, UptodownApp.isInForeground());
                    } else {

                        // For an older version, the path is saved for a rollback when the app is
                        // installed; when it is not installed, the download is finished like a
                        // normal one.
                        context.cancelNotification(NotificationHelper.ID_DOWNLOADS);

                        // The cached list of installed apps is used when present, else it is
                        // loaded; a null list counts as not installed, and names are compared
                        // case-insensitively.
                        ArrayList<App> installedApps = Utils.getCachedInstalledApps();
                        if (installedApps == null) {
                            installedApps = Utils.loadInstalledApps(context);
                        }

                        Utils.markOldVersionDownloaded(context, apk.getPackageName());

                        boolean isInstalled = false;
                        if (installedApps != null) {
                            for (int j = 0; j < installedApps.size(); j++) {
                                if (apk.getPackageName().equalsIgnoreCase(installedApps.get(j).getPackagename())) {
                                    isInstalled = true;
                                    break;
                                }
                            }

                        }
                        if (isInstalled) {
                            SettingsPreferences.Companion.setApkToRollback(context.getApplicationContext(), apkFile.getAbsolutePath());
                        } else {
                            context.onDownloadFinished(apkFile, UptodownApp.isInForeground());
                        }
                    }
                    Answers.getInstance().logCustom(new CustomEvent("Download complete").putCustomAttribute("packagename", apk.getPackageName()));
                    if (Utils.downloadApkReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("download", download);
                        // Code 202 reports the finished record to the receiver.
                        Utils.downloadApkReceiver.send(202, bundle);
                    }

                    return apk.getFileName() + " " + context.getString(R.string.descarga_completada);
                } catch (Exception e) {
                    e.printStackTrace();
                    expectedSha512 = null;
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (fOut != null) {
                        try {
                            fOut.close();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }

                    if (download != null) {
                        download.setError(1);

                        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
                        dbHelper.open();

                        dbHelper.updateDownload(download);
                        dbHelper.close();
                    }

                    context.onDownloadFinished(null, false);

                    Answers.getInstance().logCustom(new CustomEvent("Download fail").putCustomAttribute("packagename", apk.getPackageName()));

                    if (Utils.downloadApkReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("download", download);
                        Utils.downloadApkReceiver.send(203, bundle);
                    }
                }
                return apk.getFileName() + " " + context.getString(R.string.descarga_error);
            }
            // Reached only when the service has already been collected.
            return "";
        }

        /**
         * Runs on the main thread, where a toast can be shown.
         */
        protected void showResult(String message) {
            DownloadApkService context = serviceRef.get();
            if (context != null) {
                try {
                    Toast toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block clears the shared flags and stops the service even if the
                    // toast fails; stopSelf(startId) stops it only if startId is the latest start
                    // received, so a newer start keeps it running.
                    dowloading = false;
                    expectedSha512 = null;
                    context.stopSelf(startId);
                }
            }
        }
    }
}
