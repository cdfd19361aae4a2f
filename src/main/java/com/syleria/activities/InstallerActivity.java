/*
 * Shows a screen that installs a package passed in by intent, and offers static helpers that
 * install or uninstall packages for the rest of the app. An xapk that arrives as a content Uri is
 * first copied into the xapk directory by XapkReceiveTask, which sets realPath; the install button
 * then starts XapkUnzipTask. That task drives Unzipper, whose XapkInstallationListener callbacks
 * update the progress bar and record the extracted apk and obb files. The apk is then sent to the
 * system installer, and onActivityResult cleans up. The static helpers choose between the system
 * installer and a silent install through SettingsPreferences and a per-file failure count. Silent
 * results go out through Utils.statusMessenger, and Utils.pendingInstallPackage or
 * pendingDeletePackage marks the operation in flight.
 */
package com.syleria.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.syleria.UptodownApp;
import com.syleria.core.listener.XapkInstallationListener;
import com.syleria.lite.R;
import com.syleria.models.App;
import com.syleria.util.DatabaseHelper;
import com.syleria.util.DeviceUtils;
import com.syleria.util.NotificationHelper;
import com.syleria.util.Unzipper;
import com.syleria.util.Utils;
import com.syleria.tv.ui.activity.TvBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Each xapk step posts its UI change with runOnUiThread, because Unzipper calls the listener
 * methods from the worker thread of XapkUnzipTask.
 */
public class InstallerActivity extends BaseActivity implements XapkInstallationListener {

    /**
     * Set to the app icon once the extracted apk has been parsed in unzippedApk.
     */
    private ImageView logoImage;
    public ProgressBar progressBar;
    private TextView percentageText, messageText, installButton, cancelButton;

    /**
     * Absolute path of the local xapk. It comes either from the "realPath" extra or from
     * XapkReceiveTask after the copy is complete, and the install button only proceeds when it
     * ends in ".xapk" and the file exists.
     */
    private String realPath;
    /**
     * Display name taken from the data Uri. It is also used to choose the branch in onCreate and
     * as the analytics attribute for xapk events.
     */
    private String fileName = null;
    /**
     * Extracted apk reported by unzippedApk; onPostUnzip launches the installer only when this is
     * non-null.
     */
    private File apkFile;
    /**
     * Obb files collected by unzippingObb, kept so that cancel or a failed install can delete
     * them. It stays null when the xapk has no obb.
     */
    private ArrayList<File> apkFiles;
    /**
     * Kept on the activity so the cancel button can stop an unzip that runs on another thread.
     */
    private Unzipper unzipper;
    /**
     * Package name read from the extracted apk, which the "open" button uses after a successful
     * install.
     */
    private String installedPackage;

    /**
     * Reads the data Uri and the extras, wires the two buttons, then picks one path: an xapk Uri
     * is copied first, an apk Uri is installed at once, a local xapk path is unzipped at once, and
     * anything else closes the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.installer_activity);

        // Any exception during setup is only printed, so the screen stays open in whatever state
        // it reached.
        try {

            setStatusBarColor(ContextCompat.getColor(this, R.color.negro));

            Intent intent = getIntent();
            Uri uri = null;
            if(intent != null){
                uri = intent.getData();
                if(uri!=null)
                    fileName = Utils.getFileNameFromUri(uri, this);

                Bundle bundle = intent.getExtras();
                if(bundle!=null){
                    if(bundle.containsKey("realPath"))
                        realPath = bundle.getString("realPath");
                }
            }

            logoImage = findViewById(R.id.iv_logo_apk_installer_activity);

            TextView fileNameText = findViewById(R.id.tv_file_name_installer_activity);
            fileNameText.setTypeface(UptodownApp.titleTypeface);
            // When no name came from the Uri, the last path segment is shown instead; for example
            // "/sdcard/d/game.xapk" shows "game.xapk".
            if(fileName!=null) {
                fileNameText.setText(fileName);
            } else if(realPath!=null)
                fileNameText.setText(realPath.substring(realPath.lastIndexOf("/")+1));

            progressBar = findViewById(R.id.pb_installer_activity);

            percentageText = findViewById(R.id.tv_percentage_installer_activity);
            percentageText.setTypeface(UptodownApp.fontNumbers);

            messageText = findViewById(R.id.tv_msg_installer_activity);
            messageText.setTypeface(UptodownApp.textTypeface);

            installButton = findViewById(R.id.tv_install_installer_activity);
            installButton.setTypeface(UptodownApp.titleTypeface);
            // Kept hidden until XapkReceiveTask finishes the copy, so the user cannot start an
            // unzip before realPath is known.
            installButton.setVisibility(View.GONE);
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installButton.setVisibility(View.GONE);
                    // deleteSource is true here because the xapk on this path is the copy made by
                    // XapkReceiveTask, which is no longer needed once unzipped.
                    if(realPath!=null && realPath.endsWith(".xapk")) {
                        File file = new File(realPath);
                        if(file.exists()){
                            XapkUnzipTask unzipTask = new XapkUnzipTask(InstallerActivity.this, realPath, true);
                            unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            return;
                        }
                    }
                    // Reached when the copy never produced a valid path, for example after an
                    // exception in receiveInBackground.
                    Toast.makeText(InstallerActivity.this, R.string.error_generico, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            cancelButton = findViewById(R.id.tv_cancel_installer_activity);
            cancelButton.setTypeface(UptodownApp.titleTypeface);
            cancelButton.setVisibility(View.GONE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The order is: stop the unzip, clear the extracted files, delete the obb
                    // files, then close the screen.
                    if(unzipper != null){
                        unzipper.cancel();
                    }

                    // Deletes every entry directly inside the xapk directory, not only this xapk's
                    // output. listFiles returns null when the directory is missing, which the null
                    // check covers.
                    File xapkDirectory = new File(Utils.getXapkDir(getApplicationContext()));
                    File[] content = xapkDirectory.listFiles();
                    if(content != null) {
                        for (File file : content) {
                            file.delete();
                        }
                    }

                    if(apkFiles != null)
                    {
                        for (File file : apkFiles) {
                            if (file.exists())
                                file.delete();
                        }
                    }

                    finish();
                }
            });


            // The xapk from a Uri is only copied here; the install waits for the user to press the
            // install button that onPostReceive reveals.
            if(uri!=null && fileName!= null && fileName.endsWith(".xapk")) {

                XapkReceiveTask receiveTask = new XapkReceiveTask(this, uri);
                receiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else if (uri!=null && fileName != null && fileName.endsWith(".apk")){

                // A file can be installed as it is; a content Uri goes straight to the system installer.
                if ("file".equals(uri.getScheme()))
                    installFromFile(InstallerActivity.this, new File(uri.getPath()));
                else
                    startInstallIntent(this, uri);

            } else if(realPath!=null && realPath.endsWith(".xapk")) {

                // A local path needs no copy, so the unzip starts at once. deleteSource is false,
                // so the caller's file is kept.
                File file = new File(realPath);
                if(file.exists()){
                    XapkUnzipTask unzipTask = new XapkUnzipTask(InstallerActivity.this, realPath, false);
                    unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    this.finish();
                }
            } else {
                // No usable Uri or path was given, so there is nothing to install.
                this.finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the archive's package name, stores it on the activity as the pending package, and asks
     * the database whether that app needs a manual install. A silent install is chosen only when
     * no manual install is needed and a root or system install setting is on. It then requires the
     * prompt flag and the auto-install flag, and a stored failure count below 4. With a count of 3
     * it runs InstallTask; with 4 it falls back to the system installer. Every other case opens
     * the system installer, apart from the question dialog below.
     */
    public static void installFromFile(BaseActivity activity, File file){
        boolean requiresManualInstall = false;
        String apkPath = file.getAbsolutePath();
        PackageManager pm = activity.getPackageManager();
        if (pm != null) {
            // Returns null for a file that cannot be parsed; the method then goes on with
            // requiresManualInstall false.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                activity.setPendingPackage(packageInfo.packageName);

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(activity);
                databaseHelper.open();
                App app = databaseHelper.getApp(packageInfo.packageName);
                databaseHelper.close();
                if (app != null) {
                    requiresManualInstall = app.requiresManualInstall();
                }
            }
        }

        boolean canSilentInstall = !requiresManualInstall && (SettingsPreferences.Companion.isInstallApkRooted(activity) || SettingsPreferences.Companion.isInstallApkAsRootSystem(activity));
        if (!canSilentInstall) {
            installUsingIntent(activity, file);
        } else {
            boolean isAutoInstallation = SettingsPreferences.Companion.isAutoInstallEnabled(activity);
            // When the prompt flag is off, the user is asked first. If no foreground activity can
            // host the dialog, showAutoInstallDialog returns false and the system installer is
            // used instead.
            if (!SettingsPreferences.Companion.isInstallPromptEnabled(activity)) {
                if (!showAutoInstallDialog(file)) {
                    installUsingIntent(activity, file);
                }
            } else if (!isAutoInstallation) {
                installUsingIntent(activity, file);
            } else {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(activity);
                databaseHelper.open();
                int numFails = databaseHelper.getInstallFailCount(file.getPath());
                databaseHelper.close();
                if (numFails < 4)
                    new InstallTask(activity, file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    installUsingIntent(activity, file);
            }
        }
    }

    /**
     * Repeats the BaseActivity overload's decision for TV activities, so a change to one overload
     * needs the same change in the other.
     */
    public static void installFromFile(TvBaseActivity activity, File file){
        boolean requiresManualInstall = false;
        String apkPath = file.getAbsolutePath();
        PackageManager pm = activity.getPackageManager();
        if (pm != null) {
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                activity.setPendingPackage(packageInfo.packageName);

                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(activity);
                databaseHelper.open();
                App app = databaseHelper.getApp(packageInfo.packageName);
                databaseHelper.close();
                if (app != null) {
                    requiresManualInstall = app.requiresManualInstall();
                }
            }
        }

        boolean canSilentInstall = !requiresManualInstall && (SettingsPreferences.Companion.isInstallApkRooted(activity) || SettingsPreferences.Companion.isInstallApkAsRootSystem(activity));
        if (!canSilentInstall) {
            installUsingIntent(activity, file);
        } else {
            boolean isAutoInstallation = SettingsPreferences.Companion.isAutoInstallEnabled(activity);
            if (!SettingsPreferences.Companion.isInstallPromptEnabled(activity)) {
                if (!showAutoInstallDialog(file)) {
                    installUsingIntent(activity, file);
                }
            } else if (!isAutoInstallation) {
                installUsingIntent(activity, file);
            } else {
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(activity);
                databaseHelper.open();
                int numFails = databaseHelper.getInstallFailCount(file.getPath());
                databaseHelper.close();
                if (numFails < 4)
                    new InstallTask(activity, file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    installUsingIntent(activity, file);
            }
        }
    }

    /**
     * Entry point for callers that hold only a Context. isAutoInstallation marks installs the user
     * did not start. Without a root or system setting, only user-started installs reach the system
     * installer, and automatic ones do nothing. With a setting on and both auto flags off, the
     * question dialog is shown. Otherwise InstallTask runs when fewer than 4 failures are stored
     * and auto-install is enabled. A user-started call falls back to the system installer, while
     * an automatic call with auto-install off does nothing.
     */
    public static void startInstall(Context context, File file, boolean isAutoInstallation){
        if (!SettingsPreferences.Companion.isInstallApkRooted(context) && !SettingsPreferences.Companion.isInstallApkAsRootSystem(context)) {
            if (!isAutoInstallation) {
                installUsingIntent(context, file);
            }
        } else {
            boolean autoInstall = SettingsPreferences.Companion.isAutoInstallEnabled(context);
            if (!isAutoInstallation && !autoInstall) {
                showAutoInstallDialog(file);
            } else if (isAutoInstallation || SettingsPreferences.Companion.isAutoInstallEnabled(context)) {
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
                dbHelper.open();
                int numFails = dbHelper.getInstallFailCount(file.getPath());
                dbHelper.close();
                if (numFails < 4 && autoInstall)
                    new InstallTask(context, file).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else if (!isAutoInstallation){
                    installUsingIntent(context, file);
                }
            } else {
                installUsingIntent(context, file);
            }
        }
    }

    /**
     * Shows the question on the top activity of Utils.activityStack, and only while the app is in
     * the foreground. It returns true as soon as the dialog is posted to the UI thread, not once
     * it is answered, so callers must not treat true as a decision.
     */
    private static boolean showAutoInstallDialog(final File file){

        if (UptodownApp.isInForeground() && Utils.activityStack != null && Utils.activityStack.size() > 0) {
            final Activity activity = Utils.activityStack.get(Utils.activityStack.size() - 1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.warning_title));
                    builder.setMessage(R.string.msg_dialog_install_auto);
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting turns both flags on and retries as a user-started install,
                            // so startInstall now takes the failure-count branch and installs
                            // silently when fewer than 4 failures are stored.
                            SettingsPreferences.Companion.setAutoInstallEnabled(activity, true);
                            SettingsPreferences.Companion.setInstallPromptEnabled(activity, true);
                            startInstall(activity, file, false);
                        }
                    });

                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining turns both flags off and uses the system installer for
                            // this file.
                            SettingsPreferences.Companion.setAutoInstallEnabled(activity, false);
                            SettingsPreferences.Companion.setInstallPromptEnabled(activity, false);
                            installUsingIntent(activity, file);
                        }
                    });
                    builder.create().show();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Used for Activity callers so the installer's result comes back to onActivityResult under
     * request 1123.
     */
    private static void installUsingIntent(Activity context, File apkFile){
        startInstallIntent(context, getApkUri(apkFile, context));
    }

    /**
     * EXTRA_RETURN_RESULT makes the installer return a result code. The read grant lets it open a
     * FileProvider Uri. If no installer activity exists, the exception is only printed and nothing
     * else happens.
     */
    private static void startInstallIntent(Activity context, Uri apkUri){
        final Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        promptInstall.setData(apkUri);
        promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        promptInstall.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
        promptInstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        try{
            context.startActivityForResult(promptInstall, 1123);
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * Context overload without a result. FLAG_ACTIVITY_NEW_TASK is required to start an activity
     * from a context that is not an Activity.
     */
    private static void installUsingIntent(final Context context, File apkFile){
        Uri apkUri = getApkUri(apkFile, context);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setData(apkUri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
            context.startActivity(intent);
        } catch (ActivityNotFoundException e){
            e.printStackTrace();
        }
    }

    /**
     * Called from the unzip thread, so the views are updated on the UI thread. A progress of 42
     * shows "42%", because "%%" is a literal percent sign.
     */
    @Override
    public void updateProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressBar != null)
                    progressBar.setProgress(progress);

                if(percentageText != null)
                    percentageText.setText(String.format("%s%%", String.valueOf(progress)));
            }
        });
    }

    @Override
    public void unzippingApk() {
        // The bar is reset to 0 at each phase, so progress counts per extracted file rather than
        // for the whole xapk.
        updateProgress(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageText != null)
                    messageText.setText(R.string.xapk_unzipping_apk);
            }
        });
    }

    @Override
    public void unzippedApk(File apk) {
        // Assigned before posting, not inside the runnable, so the field does not depend on when
        // the UI runnable runs.
        apkFile = apk;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_ACTIVITIES);
                if(packageInfo != null){
                    // getPackageArchiveInfo leaves the source paths unset. Pointing them at the
                    // archive lets loadIcon read the icon from the uninstalled apk.
                    packageInfo.applicationInfo.sourceDir = apkFile.getPath();
                    packageInfo.applicationInfo.publicSourceDir = apkFile.getPath();
                    installedPackage = packageInfo.applicationInfo.packageName;
                    logoImage.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm));
                }
            }
        });
    }

    @Override
    public void unzippingObb(File obb) {
        // Created lazily, so apkFiles stays null for an xapk without obb data; both cleanup loops
        // check for null.
        if(apkFiles == null){
            apkFiles = new ArrayList<>();
        }

        apkFiles.add(obb);

        updateProgress(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageText != null)
                    messageText.setText(R.string.xapk_unzipping_obb);
            }
        });
    }

    /**
     * Only changes the status message; progress is left as it is.
     */
    public void installingApk() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageText != null)
                    messageText.setText(R.string.xapk_installing_apk);
            }
        });
    }

    @Override
    public void notEnoughSpace() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(messageText != null)
                    messageText.setText(getString(R.string.error_not_enough_space));
            }
        });
    }

    @Override
    public void installationFailed(final String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageText != null)
                    messageText.setText(errorMsg != null ? errorMsg : getString(R.string.xapk_installation_failed));
            }
        });
    }

    /**
     * Copies the xapk behind a content Uri into the xapk directory so that it has a real file path
     * for unzipping. The activity is held weakly, so a closed screen is not kept alive, and each
     * step does nothing if it is gone.
     */
    public static class XapkReceiveTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<InstallerActivity> activityRef;
        private Uri uri;

        XapkReceiveTask(InstallerActivity activity, Uri uri){
            activityRef = new WeakReference<>(activity);
            this.uri = uri;
        }

        @Override
        protected void onPreExecute() {
            InstallerActivity activity = activityRef.get();
            if(activity!=null) {
                Answers.getInstance().logCustom(new CustomEvent("Xapk intent received")
                        .putCustomAttribute("name", activity.fileName));
                if (activity.messageText != null)
                    activity.messageText.setText(R.string.xapk_receiving_data);

                // No byte progress is reported during the copy, so the bar spins.
                if (activity.progressBar != null)
                    activity.progressBar.setIndeterminate(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            receiveInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            InstallerActivity activity = activityRef.get();
            if(activity!=null) {
                onPostReceive(result);
            }
        }

        /**
         * Runs on the worker thread. It re-reads the file name, copies the stream in 8 KB chunks,
         * and sets realPath only after the whole copy succeeds. If an exception is thrown it is
         * only printed and realPath keeps its earlier value, so the install button later shows an
         * error toast and closes the screen.
         */
        protected Void receiveInBackground(Void... param){
            try {
                InstallerActivity activity = activityRef.get();
                if(activity != null) {

                    activity.fileName = Utils.getFileNameFromUri(uri, activity);
                    if(activity.fileName != null && activity.fileName.endsWith(".xapk")) {

                        // A null stream skips the copy, leaving realPath unset.
                        InputStream fileIs = activity.getContentResolver().openInputStream(uri);
                        if (fileIs != null) {
                            byte[] buf = new byte[8192];
                            int len;
                            String xapkDirectoryPath = Utils.getXapkDir(activity);
                            File xapkDirectory = new File(xapkDirectoryPath);
                            if(!xapkDirectory.exists())
                                xapkDirectory.mkdirs();

                            // only the last path segment, so the copy stays inside the xapk directory
                            File xapkFile = new File(xapkDirectoryPath + "/" + new File(activity.fileName).getName());
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(xapkFile);
                                // The loop ends when read returns -1 at the end of the stream.
                                while ((len = fileIs.read(buf, 0, buf.length)) > 0) {
                                    fos.write(buf, 0, len);
                                }
                            } finally {
                                // Both streams are closed in finally, so a failed write does not
                                // leak them before the outer catch prints the error.
                                fileIs.close();
                                if (fos != null) fos.close();
                            }
                            activity.realPath = xapkFile.getAbsolutePath();
                        }
                    }

                }

            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The buttons are shown even after a failed copy; the install click handler checks
         * realPath itself.
         */
        protected void onPostReceive(Void result) {
            InstallerActivity activity = activityRef.get();
            if(activity != null) {
                if (activity.progressBar != null)
                    activity.progressBar.setIndeterminate(false);
                activity.cancelButton.setVisibility(View.VISIBLE);
                activity.installButton.setVisibility(View.VISIBLE);
                activity.messageText.setText("");
            }
        }
    }

    /**
     * Unzips an xapk into the xapk directory on the thread pool, then opens the system installer
     * for the extracted apk with request 1122.
     */
    public static class XapkUnzipTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<InstallerActivity> activityRef;
        private String xapkPath;
        private boolean deleteSource;
        /**
         * Written on the worker thread and read in onPostExecute. It stays false when an exception
         * is thrown.
         */
        private boolean unzipSuccess;

        XapkUnzipTask(InstallerActivity activity, String xapkPath, boolean deleteSource){
            activityRef = new WeakReference<>(activity);
            this.xapkPath = xapkPath;
            this.deleteSource = deleteSource;
        }

        @Override
        protected void onPreExecute() {
            InstallerActivity activity = activityRef.get();
            if(activity!=null) {
                // Shown before the unzip starts, so the user can abort it through the stored
                // Unzipper.
                activity.cancelButton.setVisibility(View.VISIBLE);
                String filename = xapkPath.substring(xapkPath.lastIndexOf("/") + 1);
                Answers.getInstance().logCustom(new CustomEvent("Xapk unzipping")
                        .putCustomAttribute("name", filename));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            unzipInBackground(params);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            InstallerActivity activity = activityRef.get();
            if(activity!=null) {
                onPostUnzip(result);
            }
        }

        protected Void unzipInBackground(Void... param){
            InstallerActivity activity = activityRef.get();
            if(activity != null) {
                try {
                    File xapkDirectory = new File(Utils.getXapkDir(activity));

                    if(!xapkDirectory.exists()){
                        xapkDirectory.mkdirs();
                    }
                    File sourceFile = new File(xapkPath);
                    // Stored on the activity before unzip starts, so the cancel button can reach
                    // it while the unzip runs.
                    activity.unzipper = new Unzipper();
                    unzipSuccess = activity.unzipper.unzip(sourceFile, xapkDirectory, activity);
                    // The source is deleted after unzip whether the unzip succeeded or not, but
                    // not if an exception was thrown first.
                    if(deleteSource){
                        sourceFile.delete();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    String filename = xapkPath.substring(xapkPath.lastIndexOf("/") + 1);
                    Answers.getInstance().logCustom(new CustomEvent("Xapk unzipping failed")
                            .putCustomAttribute("name", filename));
                }
            }
            return null;
        }

        /**
         * Clears the progress display. Nothing is launched unless the unzip reported success and a
         * callback supplied the apk, so a failure leaves the last message from the listener on
         * screen.
         */
        protected void onPostUnzip(Void result) {
            InstallerActivity activity = activityRef.get();
            if(activity != null) {

                if(activity.percentageText != null)
                    activity.percentageText.setText("");

                if(activity.progressBar != null)
                    activity.progressBar.setProgress(0);

                if (unzipSuccess && activity.apkFile != null) {
                    final Intent promptInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    promptInstall.setData(getApkUri(activity.apkFile, activity));
                    promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    promptInstall.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                    promptInstall.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, activity.getPackageName());
                    try {
                        activity.startActivityForResult(promptInstall, 1122);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs the silent install off the main thread. The system install is tried before the root
     * install when both settings are on.
     */
    private static class InstallTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> contextRef;
        private File apkFile;

        InstallTask(Context context, File apkFile){
            contextRef = new WeakReference<>(context);
            this.apkFile = apkFile;
        }

        @Override
        protected Void doInBackground(Void... params) {
            installInBackground(params);
            return null;
        }

        protected Void installInBackground(Void... param){
            try {
                Context context = contextRef.get();

                if (SettingsPreferences.Companion.isInstallApkAsRootSystem(context)) {
                    installWithPackageManager(context, apkFile);
                } else if(SettingsPreferences.Companion.isInstallApkRooted(context)){
                    DeviceUtils.installSilently(apkFile.getPath(), context);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Request 1122 updates the screen according to the installer's result code and cleans up.
     * Other request codes, including 1123 and the ones from the uninstall helpers, are only passed
     * to super, apart from 1123 closing the screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // result of a plain apk install
            case 1123:
                this.finish();
                break;
            // result of the apk extracted from an xapk
            case 1122:
                boolean deleteXapkFiles = true;
                boolean failed = false;
                switch (resultCode) {
                    // On success the install button becomes an "open" button that starts the
                    // package recorded in unzippedApk. Any exception, such as a missing launch
                    // intent, is only printed.
                    case Activity.RESULT_OK:
                        Answers.getInstance().logCustom(new CustomEvent("Xapk apk installed")
                                .putCustomAttribute("name", fileName));
                        messageText.setText(R.string.xapk_installation_success);
                        installButton.setText(R.string.open);
                        installButton.setVisibility(View.VISIBLE);
                        installButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    PackageManager pm = getPackageManager();
                                    Intent launchIntent = pm.getLaunchIntentForPackage(installedPackage);
                                    startActivity(launchIntent);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    case Activity.RESULT_FIRST_USER:
                        Answers.getInstance().logCustom(new CustomEvent("Xapk apk installation failed")
                                .putCustomAttribute("name", fileName));
                        messageText.setText(R.string.xapk_installation_failed);
                        failed = true;
                        break;
                    // A cancelled install keeps the extracted files in the xapk directory.
                    case Activity.RESULT_CANCELED:
                        Answers.getInstance().logCustom(new CustomEvent("Xapk installation Cancelled")
                                .putCustomAttribute("name", fileName));
                        messageText.setText(R.string.xapk_installation_cancelled_by_user);
                        deleteXapkFiles = false;
                        break;
                    default:
                        Answers.getInstance().logCustom(new CustomEvent("Xapk installation failed")
                                .putCustomAttribute("name", fileName));
                        messageText.setText(R.string.xapk_installation_failed);
                        failed = true;
                        break;
                }

                // After any result the cancel button only closes the screen, because there is
                // nothing left to stop.
                cancelButton.setText(getString(R.string.close));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InstallerActivity.this.finish();
                    }
                });

                // Cleared on success and on failure, but not on cancel.
                if(deleteXapkFiles){
                    File xapkDirectory = new File(Utils.getXapkDir(getApplicationContext()));
                    File[] content = xapkDirectory.listFiles();
                    if(content != null) {
                        for (File file : content) {
                            if (file.exists())
                                file.delete();
                        }
                    }
                }

                // Obb files are deleted only after a failed install; after success or cancel they
                // are kept.
                if(failed){
                    if(apkFiles != null)
                    {
                        for (File file : apkFiles) {
                            if (file.exists())
                                file.delete();
                        }
                    }
                }

                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uninstalls silently on the thread pool when a root or system setting is on. Otherwise it
     * opens the system uninstaller with request 1001.
     */
    public static void uninstall(Activity activity, String packagename) {
        boolean canSilentInstall = SettingsPreferences.Companion.isInstallApkAsRootSystem(activity) || SettingsPreferences.Companion.isInstallApkRooted(activity);
        if (canSilentInstall) {
            new UninstallTask(activity, packagename)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            startUninstallForResult(activity, packagename);
        }
    }

    /**
     * The activity is held weakly, and the task does nothing if it is gone. As in InstallTask, the
     * system mode is tried before the root mode.
     */
    private static class UninstallTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<Activity> activityRef;
        private String packageName;

        private UninstallTask(Activity activity, String packageName){
            activityRef = new WeakReference<>(activity);
            this.packageName = packageName;
        }

        @Override
        protected Void doInBackground(Void... params) {
            uninstallInBackground(params);
            return null;
        }

        protected Void uninstallInBackground(Void... param){
            try {
                Activity activity = activityRef.get();
                if(activity!=null) {
                    if (SettingsPreferences.Companion.isInstallApkAsRootSystem(activity)) {
                        deletePackageReflect(activity, packageName);
                    } else if (SettingsPreferences.Companion.isInstallApkRooted(activity)) {
                        DeviceUtils.uninstallSilently(packageName);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * The "package:" Uri names the app to remove. EXTRA_RETURN_RESULT makes the caller's
     * onActivityResult receive request 1001.
     */
    public static void startUninstallForResult(Activity activity, String packageName){
        Uri packageURI = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
        uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(uninstallIntent, 1001);
    }

    /**
     * Same request as startUninstallForResult, but no result is returned.
     */
    public static void startUninstall(Activity activity, String packageName) {
        Uri packageURI = Uri.fromParts("package", packageName, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
        activity.startActivity(uninstallIntent);
    }

    /**
     * Calls PackageManager.deletePackage through reflection with flags 0.
     * Utils.pendingDeletePackage is set before the call. If reflection fails, 307 is sent and the
     * marker is cleared; if the call is made, PackageDeleteObserver clears it later.
     */
    private static void deletePackageReflect(Context context, String packageName) {
        try {
            boolean failed = false;
            Utils.pendingDeletePackage = packageName;
            PackageDeleteObserver deleteObserver = new PackageDeleteObserver();
            PackageManager pm = context.getPackageManager();
            try {
                Method method = pm.getClass().getMethod(
                        "deletePackage", String.class, IPackageDeleteObserver.class, Integer.TYPE);
                try {
                    method.invoke(pm, packageName, deleteObserver, 0);
                } catch (IllegalAccessException e) {
                    failed = true;
                    notifyStatus(e, packageName, 307);
                } catch (InvocationTargetException e) {
                    failed = true;
                    notifyStatus(e, packageName, 307);
                }
            } catch (NoSuchMethodException e) {
                failed = true;
                notifyStatus(e, packageName, 307);
            }

            // The observer reports success or failure once the deletion is over.
            if(failed) {
                Utils.pendingDeletePackage = null;
            }
        } catch (Exception e) {
            notifyStatus(e, packageName, 307);
        } catch (Error e) {
            e.printStackTrace();
            notifyStatus(packageName, 307);
        }
    }

    /**
     * Called back once per deletion. A returnCode of 1 sends 306 and any other value sends 307.
     * Either way the pending-delete marker is cleared.
     */
    static class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        @Override
        public void packageDeleted(String packageName, int returnCode) {
            if (returnCode != 1) {
                if(Utils.statusMessenger!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("packageName", packageName);
                    Utils.statusMessenger.send(307, bundle);
                }
            } else {
                if(Utils.statusMessenger!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("packageName", packageName);
                    Utils.statusMessenger.send(306, bundle);
                }
            }

            Utils.pendingDeletePackage = null;
        }
    }

    /**
     * Does nothing when no messenger is registered. A null package name sends an empty bundle.
     */
    public static void notifyStatus(String packageName, int action){
        if(Utils.statusMessenger!=null) {
            Bundle bundle = new Bundle();
            if (packageName != null)
                bundle.putString("packageName", packageName);

            Utils.statusMessenger.send(action, bundle);
        }
    }

    /**
     * Same as the other overload, but prints the exception first.
     */
    public static void notifyStatus(Exception e, String packageName, int action){
        if(e!=null)
            e.printStackTrace();

        if(Utils.statusMessenger!=null) {
            Bundle bundle = new Bundle();
            if (packageName != null)
                bundle.putString("packageName", packageName);

            Utils.statusMessenger.send(action, bundle);
        }
    }

    /**
     * Parses the archive for its package name and version code, sends 301, then calls
     * PackageManager.installPackage through reflection with observer PackageInstallObserver. Only
     * one such install is run at a time. If Utils.pendingInstallPackage is already set, or the
     * name could not be read, nothing is installed and no failure is recorded.
     */
    private static void installWithPackageManager(Context context, File apkFile) {
        String packageName = null;
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_ACTIVITIES);
            if(info!=null) {
                packageName = info.applicationInfo.packageName;
                versionCode = info.versionCode;
            }
        } catch (Exception e){
            notifyStatus(e, null, 303);
            recordInstallFailure(context, apkFile.getPath());
        }

        if(Utils.statusMessenger!=null && packageName != null) {
            Bundle bundle = new Bundle();
            bundle.putString("packageName", packageName);
            Utils.statusMessenger.send(301, bundle);
        }

        try {
            // The package is marked pending before the call, so the observer and the failure
            // branches can match it.
            if(Utils.pendingInstallPackage==null && packageName!=null) {
                Utils.pendingInstallPackage = packageName;
                Utils.pendingInstallVersionCode = versionCode;
                PackageInstallObserver observer = new PackageInstallObserver();
                PackageManager pm = context.getPackageManager();
                Class<?>[] types = {Uri.class,
                        IPackageInstallObserver.class,
                        int.class,
                        String.class};
                try {
                    Method method = pm.getClass().getMethod("installPackage", types);
                    try {
                        // 2: replace an existing installation
                        Object[] params = {getApkUri(apkFile, context), observer, 2, null};
                        method.invoke(pm, params);
                    } catch (IllegalAccessException e) {
                        // Each failure branch clears the marker only if it still names this
                        // package, then sends 303 and adds one to the file's failure count.
                        if(Utils.pendingInstallPackage!=null && Utils.pendingInstallPackage.equalsIgnoreCase(packageName))
                            Utils.pendingInstallPackage = null;
                        notifyStatus(e, packageName, 303);
                        recordInstallFailure(context, apkFile.getPath());
                    } catch (InvocationTargetException e) {
                        if(Utils.pendingInstallPackage!=null && Utils.pendingInstallPackage.equalsIgnoreCase(packageName))
                            Utils.pendingInstallPackage = null;
                        notifyStatus(e, packageName, 303);
                        recordInstallFailure(context, apkFile.getPath());
                    }
                } catch (NoSuchMethodException e) {
                    if(Utils.pendingInstallPackage!=null && Utils.pendingInstallPackage.equalsIgnoreCase(packageName))
                        Utils.pendingInstallPackage = null;
                    notifyStatus(e, packageName, 303);
                    recordInstallFailure(context, apkFile.getPath());
                }
            }
        } catch (Exception e){
            notifyStatus(e, packageName, 303);
            recordInstallFailure(context, apkFile.getPath());
        } catch (Error e){
            e.printStackTrace();
            notifyStatus(packageName, 303);
            recordInstallFailure(context, apkFile.getPath());
        }
    }

    /**
     * Receives the install result from the system. A returnCode of 1 counts as success and any
     * other value as failure.
     */
    static class PackageInstallObserver extends IPackageInstallObserver.Stub {
        PackageInstallObserver(){
        }
        @Override
        public void packageInstalled(String packageName, int returnCode) {
            if (returnCode != 1) {
                // On failure the pending marker is cleared only if it names this package, so a
                // marker for another package is not lost.
                if(Utils.pendingInstallPackage!=null && Utils.pendingInstallPackage.equalsIgnoreCase(packageName))
                    Utils.pendingInstallPackage = null;

                // notify status failed
                if(Utils.statusMessenger!=null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("packageName", packageName);
                    Utils.statusMessenger.send(303, bundle);
                }
            } else {
                // On success it sends 302, shows an installed notification and logs an analytics
                // event.
                notifyStatus(packageName, 302);

                Context context = UptodownApp.getAppContext();
                if(context != null) {
                    Drawable icon;
                    String appName = null;
                    try {
                        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                        icon = info.applicationInfo.loadIcon(context.getPackageManager());
                        appName = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
                    } catch (Exception e) {
                        // If the installed app's info cannot be read, the launcher icon and the
                        // package name are used instead.
                        icon = ContextCompat.getDrawable(context, R.drawable.ic_launcher);
                        e.printStackTrace();
                    }
                    NotificationHelper.showInstalledNotification(context, (appName==null) ? packageName: appName, icon, packageName);
                }

                Answers.getInstance().logCustom(new CustomEvent("Install System succeeded")
                        .putCustomAttribute("packagename", packageName));
            }
        }
    }

    /**
     * Adds one to the failure count stored for this file path. The installFromFile and
     * startInstall paths stop trying silent installs once it reaches 4.
     */
    public static void recordInstallFailure(Context context, String filePath) {
        // increase the failed installation count
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        dbHelper.open();
        int numFails = dbHelper.getInstallFailCount(filePath) + 1;
        // The first failure inserts a row and later ones update it, so a path without a row must
        // read as 0. For example, 0 becomes an insert of 1, and 3 becomes an update to 4.
        if (numFails == 1){
            dbHelper.insertInstallFailCount(filePath, numFails);
        }
        else {
            dbHelper.updateInstallFailCount(filePath, numFails);
        }

        dbHelper.close();

        Answers.getInstance().logCustom(new CustomEvent("Install System failed")
                .putCustomAttribute("file", filePath));
    }

    /**
     * From Android N a file Uri given to another app throws FileUriExposedException, so a
     * FileProvider Uri is built instead. Its authority, the package name plus ".provider", must
     * match the provider declared in the manifest.
     */
    private static Uri getApkUri(File apkFile, Context context){
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
        } else {
            apkUri = Uri.fromFile(apkFile);
        }
        return apkUri;
    }

    /**
     * Returns true when both install and delete permissions are granted, and then no signature
     * check is made. Otherwise it reads this package's info and returns Utils.isSignatureValid for
     * it. It returns false when that info cannot be read.
     */
    public static boolean hasInstallPermissions(Context context) {
        boolean permissions = true;

        PackageManager pm = context.getPackageManager();
        int nativeInstaller = pm.checkPermission(
                Manifest.permission.INSTALL_PACKAGES, context.getPackageName());
        int nativeDeleter = pm.checkPermission(
                Manifest.permission.DELETE_PACKAGES, context.getPackageName());
        boolean nativePermission = (nativeInstaller == PackageManager.PERMISSION_GRANTED &&
                nativeDeleter == PackageManager.PERMISSION_GRANTED);

        if (!nativePermission) {
            PackageInfo selfInfo = null;
            try {
                selfInfo = pm.getPackageInfo(context.getPackageName(), 1 << 12);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (selfInfo != null) {
                if (!Utils.isSignatureValid(selfInfo))
                    permissions = false;
            } else {
                permissions = false;
            }
        }

        return permissions;
    }
}
