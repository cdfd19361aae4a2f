/*
 * Downloads pending app updates in the background for a list of apps passed to the service, checks
 * each file's SHA-512 and may hand finished files to InstallUpdatesService. onStartCommand resets
 * the shared static state and sets aside files that are already complete. It then starts
 * PrepareUpdatesTask, which builds the sorted static queue and starts one or two CheckUpdatesTask
 * workers. Each worker drains that queue through processQueue, asking the API for a URL and hash
 * and streaming the file with resume support in downloadUpdate. The active-task counter lets the
 * last worker to finish call onQueueProcessed, which may notify the user and stops the service.
 * Static methods let other code check, extend or cancel the queue during a run, and progress goes
 * out as Utils.resultReceiver codes.
 */
package com.syleria.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.syleria.UptodownApp;
import com.syleria.activities.SettingsPreferences;
import com.syleria.lite.R;
import com.syleria.models.Apk;
import com.syleria.models.App;
import com.syleria.models.Update;
import com.syleria.models.ApiRequestParams;
import com.syleria.models.ApiResponse;
import com.syleria.util.DatabaseHelper;
import com.syleria.util.NotificationHelper;
import com.syleria.util.PathUtils;
import com.syleria.tv.ui.activity.TvMainActivity;
import com.syleria.util.Utils;
import com.syleria.util.ApiClient;
import com.syleria.util.FileHashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Servicio para descargar actualizaciones de las aplicaciones en background
 */
public class DownloadUpdatesService extends Service {
    //Listado con las aplicaciones que tienen actualizaciones disponibles
    private static ArrayList<App> updateQueue;
    /**
     * True from the start of onStartCommand until stopUpdates or onDestroy; cancelUpdate and
     * cancelAll do nothing while it is false, and other classes read it through isRunning.
     */
    private static boolean running;
    //Indica si se están descargando todas las actualizaciones
    private static boolean downloadAll;
    //Marca si se han cancelado las descargas
    private static boolean cancelled;
    //Valor del extra "background": 0 significa modo manual
    private static int background;
    //Para saber si se puede descargar por 3/4g
    private static boolean allowMobileData;
    //Conteo de descargas finalizadas con éxito
    private static int updatedCount;
    //Número de descargas que han fallado
    private static int failedCount;

    //Los servicios se ejecutan de forma asíncrona, por lo que necesitamos almacenar en algún lado el número de tareas que se están ejecutando ahora mismo
    private static int activeTasks;
    /**
     * Guards every read and write of updateQueue, so the two workers never pop the same app and
     * outside callers see a consistent list.
     */
    private static final Object queueLock = new Object();
    /**
     * Separate lock for activeTasks alone, so counting workers never waits on queue access.
     */
    private static final Object counterLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding isn't supported; the service works through startService intents.
        return null;
    }

    //Asociar a un contador las nuevas tasks que se ejecuten en la cola al incluir esta en la cola
    static void beginTask() {
        // Called from each CheckUpdatesTask constructor on the thread that creates it, before the
        // task runs, so the counter already includes both workers when the first one finishes.
        incrementActiveTasks();
    }

    private static App popUpdate() {
        synchronized (queueLock) {
            // Takes from the head, so apps download in the order PrepareUpdatesTask sorted them;
            // null for a missing or empty queue ends a worker's loop in processQueue.
            return (updateQueue != null && updateQueue.size() > 0) ?
                    updateQueue.remove(0) :
                    null;
        }
    }

    private static void clearQueue() {
        synchronized (queueLock) {
            // Dropping the list makes popUpdate return null, so each worker stops after its
            // current download, and addToQueue fails until a new queue is set.
            updateQueue = null;
        }
    }

    private static void setQueue(ArrayList<App> queue) {
        synchronized (queueLock) {
            // Stores the list itself, not a copy, so later edits through removeFromQueue or
            // addToQueue change the same object PrepareUpdatesTask built.
            updateQueue = queue;
        }
    }

    private static ArrayList<App> getQueue() {
        synchronized (queueLock) {
            // Returns the live list; a caller that uses it outside the lock sees later changes
            // made by the workers.
            return updateQueue;
        }
    }

    private static void removeFromQueue(String packagename) {
        synchronized (queueLock) {
            if (updateQueue != null) {
                // Matches the package name without case; only the first match is removed, and an
                // app already popped and downloading isn't affected.
                for (int i = 0; i < updateQueue.size(); i++) {
                    if (packagename.equalsIgnoreCase(updateQueue.get(i).getPackagename())) {
                        updateQueue.remove(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Buscar si un paquete está en la cola
     *
     * @return: true si está en la cola / false si no está en la cola
     */
    public static boolean isInQueue(String packagename) {
        synchronized (queueLock) {
            if (updateQueue != null) {
                // Same case-insensitive match as removeFromQueue; a missing queue counts as not
                // queued.
                for (int i = 0; i < updateQueue.size(); i++) {
                    if (packagename.equalsIgnoreCase(updateQueue.get(i).getPackagename()))
                        return true;
                }
            }
            return false;
        }
    }

    public static boolean addToQueue(App mApp) {
        synchronized (queueLock) {
            // Returns false when there is no queue, as before PrepareUpdatesTask sets one or after
            // cancelAll, so the caller knows the app wasn't accepted; duplicates aren't checked.
            return updateQueue != null && updateQueue.add(mApp);
        }
    }

    private static void incrementActiveTasks() {
        synchronized (counterLock) {
            activeTasks++;
        }
    }

    private static int decrementActiveTasks() {
        synchronized (counterLock) {
            // Pre-decrement returns the count left after this worker, so the worker that brings it
            // to zero is the one that sees the end of the run.
            return --activeTasks;
        }
    }

    /**
     * Builds the queue off the main thread, then starts the download workers from the main thread.
     */
    private static class PrepareUpdatesTask extends AsyncTask<Void, Void, String> {
        /**
         * Weak so the task doesn't keep a stopped service alive; each step checks for null and
         * does nothing once it is cleared.
         */
        private WeakReference<DownloadUpdatesService> serviceRef;
        /**
         * Starts as the requested apps and is replaced by the filtered queue, or by null on
         * failure; onResult uses it to decide how many workers to start.
         */
        private ArrayList<App> apps;

        PrepareUpdatesTask(DownloadUpdatesService mContext, ArrayList<App> apps) {
            this.serviceRef = new WeakReference<>(mContext);
            this.apps = apps;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return prepareUpdates();
        }

        /**
         * Runs on a pool thread; a cleared service reference leaves apps unchanged and builds no
         * queue.
         */
        protected String prepareUpdates() {
            try {
                DownloadUpdatesService downloadUpdatesService = serviceRef.get();

                if (downloadUpdatesService != null) {
                    // Prefers the cached installed-app list and loads it only when no cache
                    // exists.
                    ArrayList<App> appList = Utils.getCachedInstalledApps();
                    if (appList == null)
                        appList = Utils.loadInstalledApps(downloadUpdatesService);
                    ArrayList<App> finalList = new ArrayList<>();

                    //Buscar las aplicaciones que realmente tienen actualización disponible y no se han descargado ya
                    for (App app : this.apps) {
                        // Keeps the installed app's record, not the requested one, for each
                        // requested package that is neither ignored, excluded nor already
                        // downloaded; the break stops at the first such match, while a match that
                        // fails the checks lets the search go on.
                        for (App app2 : appList) {
                            if (app.getPackagename() != null && app.getPackagename().equalsIgnoreCase(app2.getPackagename())) {
                                if (app2.getIgnoreUpdates() == 0 && app2.getExclude() == 0 && !Utils.isUpdateDownloaded(downloadUpdatesService, app2.getPackagename())) {
                                    finalList.add(app2);
                                    break;
                                }
                            }
                        }
                    }
                    //Ordenar por nombre
                    Collections.sort(finalList, new Comparator<App>() {
                        @Override
                        public int compare(App appLeft, App appRight) {
                            return compareApps(appLeft, appRight);
                        }

                        public int compareApps(App left, App right) {
                            // Apps without a name sort after named ones and two unnamed apps
                            // compare equal, e.g. [null, "beta", "Alpha"] becomes Alpha, beta,
                            // null.
                            if (left.getName() == null) return right.getName() == null ? 0 : 1;
                            if (right.getName() == null) return -1;
                            return left.getName().compareToIgnoreCase(right.getName());
                        }

                    });
                    int j = 0;
                    // Looks for this app's own package in OUTDATED state; if found it moves to the
                    // front so the self-update downloads first, e.g. [A, B, self, C] becomes
                    // [self, A, B, C].
                    while (j < finalList.size()) {
                        if (downloadUpdatesService.getPackageName().equalsIgnoreCase(finalList.get(j).getPackagename()) &&
                                finalList.get(j).getStatus().equals(App.Status.OUTDATED))
                            break;
                        j++;
                    }
                    if (j < finalList.size()) {
                        //Está Uptodown en la lista de actualizaciones
                        App app = finalList.get(j);
                        finalList.remove(j);
                        finalList.add(0, app);
                    }

                    // The queue is in place before onResult starts the workers, so their first
                    // popUpdate finds it; apps now points at the same list so onResult counts the
                    // filtered apps.
                    setQueue(finalList);
                    apps = finalList;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Without a queue there is nothing for the workers to download.
                apps = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // AsyncTask calls this on the main thread after prepareUpdates returns.
            this.onResult();
        }

        protected void onResult() {
            DownloadUpdatesService downloadUpdatesService = serviceRef.get();
            if (downloadUpdatesService != null) {
                if (this.apps != null && this.apps.size() > 0) {
                    // One item gets one worker and two or more get two; both share the queue, so
                    // the second worker only adds parallel downloads and never repeats an app.
                    if (this.apps.size() > 1) {
                        //Iniciar 2 tasks primero
                        CheckUpdatesTask checkUpdatesTask = new CheckUpdatesTask(downloadUpdatesService);
                        // executeOnExecutor with the thread pool lets both workers run at the same
                        // time.
                        checkUpdatesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    //Como mínimo iniciar 1
                    CheckUpdatesTask checkUpdatesTask = new CheckUpdatesTask(downloadUpdatesService);
                    checkUpdatesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    //No hay nada que actualizar
                    downloadUpdatesService.stopUpdates();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes failure: the finally block stops the service unless PrepareUpdatesTask was
        // started, which covers a null intent, missing extras, an empty list and exceptions.
        boolean stop = true;
        try {
            if (intent != null) {
                // Counters and flags are static and outlive a single start, so each start resets
                // them; background is only set when its extra is present and keeps its last value
                // otherwise.
                updatedCount = 0;
                downloadAll = false;
                allowMobileData = false;
                cancelled = false;
                failedCount = 0;
                running = true;
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("background")) {
                        background = bundle.getInt("background");
                    }

                    if (bundle.containsKey("todas")) {
                        downloadAll = bundle.getBoolean("todas");
                    }
                    if (bundle.containsKey("descargarPor3G")) {
                        allowMobileData = bundle.getBoolean("descargarPor3G");
                    }
                    if (bundle.containsKey("AppsToUpdate")) {
                        // Apps whose files are already complete go to installation inside
                        // filterNotDownloaded and are left out, so only the rest reach the queue.
                        ArrayList<App> notDownloaded = filterNotDownloaded(bundle.getParcelableArrayList("AppsToUpdate"));
                        if (notDownloaded.size() > 0) {
                            stop = false;
                            PrepareUpdatesTask prepareUpdatesTask = new PrepareUpdatesTask(this, notDownloaded);
                            prepareUpdatesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stop) {
                stopUpdates();
            }
        }
        // START_STICKY lets Android restart the service with a null intent, which the first check
        // turns into an immediate stop.
        return START_STICKY;
    }

    /**
     * Función para filtrar las actualizaciones que ya han sido descargadas
     *
     * @param updates: listado de apps con actualizaciones disponibles
     * @return ArrayList<App>: listado de apps que faltan por descargar
     */

    private ArrayList<App> filterNotDownloaded(ArrayList<App> updates) {
        // finalUpdates collects apps still to download and readyToInstall those whose file is
        // already complete; ignored apps go into neither.
        ArrayList<App> finalUpdates = new ArrayList<>();
        ArrayList<App> readyToInstall = new ArrayList<>();
        if (updates != null) {
            // Lists the downloaded files once, so every app is compared against the same snapshot.
            ArrayList<File> xapks = Utils.getDownloadedFiles(this.getApplicationContext());
            DatabaseHelper db = DatabaseHelper.getInstance(this.getApplicationContext());
            db.open();
            for (App app : updates) {
                if (app.getIgnoreUpdates() == 0) {
                    boolean completed = false;
                    Update update = db.getUpdate(app.getPackagename());
                    // A file name in the stored update means a download was started; it counts as
                    // complete only when a downloaded file has that name, matched without case,
                    // and PackageManager parses it with a versionName.
                    if (update != null && update.getFileName() != null) {
                        //Se ha iniciado la descarga
                        //Comprobar xapk's
                        PackageManager pm = getPackageManager();
                        for (File xapk : xapks) {
                            if (update.getFileName().equalsIgnoreCase(xapk.getName())) {
                                PackageInfo packageInfo = pm.getPackageArchiveInfo(xapk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                                if (packageInfo != null) {
                                    if (packageInfo.versionName != null) {
                                        completed = true;
                                    }
                                }
                                // Stops at the first file with the matching name, whether or not
                                // it parsed.
                                break;
                            }
                        }
                    }
                    if (!completed)
                        finalUpdates.add(app);
                    else //Si está completa hay que guardarla para lanzar la instalación automática
                        readyToInstall.add(app);
                }
            }

            // Manual mode starts installation even with an empty readyToInstall list; background
            // mode needs auto-install enabled and at least one ready file.
            if (background == 0 || (SettingsPreferences.Companion.isAutoInstallEnabled(this) && readyToInstall.size() > 0)) {
                // A running installer gets the apps added to its own queue instead of a second
                // start.
                if (!InstallUpdatesService.isRunning()) {
                    Intent intent = new Intent(this.getApplicationContext(), InstallUpdatesService.class);
                    intent.putParcelableArrayListExtra("AppsToInstall", readyToInstall);
                    //background = 0 significa instalación manual
                    if (background == 0) intent.putExtra("background", false);
                    this.startService(intent);
                } else {
                    InstallUpdatesService.enqueueApps(readyToInstall);
                }
            }
            // The database is only opened and closed when updates is non-null; a null list returns
            // an empty result without touching it.
            db.close();
        }
        return finalUpdates;
    }

    /**
     * Worker that downloads queued updates until the queue is empty; one or two run at once on the
     * thread pool.
     */
    private static class CheckUpdatesTask extends AsyncTask<Void, Void, String> {
        private WeakReference<DownloadUpdatesService> serviceRef;

        private CheckUpdatesTask(DownloadUpdatesService mContext) {
            serviceRef = new WeakReference<>(mContext);
            // Counted when queued, so a worker that finishes before the other starts doesn't end
            // the run.
            beginTask(); //Incrementar el contador de procesos activos que forman la cola
        }

        @Override
        protected String doInBackground(Void... voids) {
            return runCheck();
        }

        protected String runCheck() {
            DownloadUpdatesService downloadUpdatesService = serviceRef.get();
            if (downloadUpdatesService != null) {
                try {
                    // In Wi-Fi-only mode without Wi-Fi and without the mobile-data extra, the
                    // worker pops nothing and only reports the queue.
                    if (SettingsPreferences.Companion.isOnlyWifi(downloadUpdatesService)) {
                        //Está activada la preferencia wifi-only
                        if (Utils.isWifiConnected(downloadUpdatesService) ||
                                allowMobileData) {
                            //Tiene conexión wifi o se ha habilitado descarga por 3/4g
                            downloadUpdatesService.processQueue(downloadUpdatesService);
                        } else {
                            //Hay que Informar de que no hay conectividad
                            if (Utils.resultReceiver != null) {
                                Bundle bundle = new Bundle();
                                // Sends the live queue with code 105 so the receiver gets the apps
                                // still waiting.
                                bundle.putParcelableArrayList("apps_parcelable", getQueue());
                                Utils.resultReceiver.send(105, bundle);
                            }
                        }
                    } else {
                        downloadUpdatesService.processQueue(downloadUpdatesService);
                    }
                    //Todas las descargas realizadas, ver cómo proceder
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after an exception, so a failing worker still lowers the count;
                    // with two workers the first returns 1 and does nothing, the second returns 0
                    // and calls onQueueProcessed.
                    if (decrementActiveTasks() < 1) {
                        //onQueueProcessed: mostrar notificación/lanzar instalaciones en background si procede/etc
                        downloadUpdatesService.onQueueProcessed(downloadUpdatesService);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Called by each worker on its own thread; both loops pop from the shared queue under
     * queueLock, so each app is handled by one worker.
     */
    private void processQueue(Context context) {
        App app = popUpdate();
        while (app != null) {
            // Each app gets its own try, so an API, JSON or database error skips just that app and
            // the loop goes on with the next pop.
            try {
                ApiClient apiClient = new ApiClient(context);
                ApiRequestParams params = new ApiRequestParams();
                params.load(context);
                // Asks the API for the app's download info, passing the current background value.
                ApiResponse response = apiClient.getDownloadInfo(app.getAppId(), params, background);
                if (response != null) {
                    if (!response.isError() && response.getJson() != null) {
                        JSONObject app_info = new JSONObject(response.getJson());
                        String sha512 = null;
                        String url = null;
                        boolean completed = false;
                        // Both sha512 and url_apk are needed; a response lacking either, or an
                        // error response, is skipped without counting as a failure.
                        if (!app_info.isNull("sha512")) sha512 = app_info.getString("sha512");
                        if (sha512 != null) {
                            if (!app_info.isNull("url_apk")) {
                                url = app_info.getString("url_apk");
                                if (url != null) {
                                    DatabaseHelper db = DatabaseHelper.getInstance(context);
                                    db.open();
                                    // The stored Update for the package is required, since
                                    // downloadUpdate writes its file name, progress and state.
                                    Update update = db.getUpdate(app.getPackagename());
                                    db.close();
                                    if (update != null) {
                                        // Connectivity is checked again per app, because it can
                                        // change while earlier downloads run.
                                        if (!SettingsPreferences.Companion.isOnlyWifi(context)) {
                                            completed = downloadUpdate(url, update, sha512);
                                        } else {
                                            if (Utils.isWifiConnected(context) || allowMobileData) {
                                                //Puedo descargar por datos
                                                completed = downloadUpdate(url, update, sha512);
                                            }
                                        }
                                    }
                                    // completed stays false when there is no stored Update or the
                                    // Wi-Fi rule blocks the download, so those cases also count in
                                    // failedCount.
                                    if (completed) {
                                        //Actualización descargada correctamente
                                        if (background == 0 || SettingsPreferences.Companion.isAutoInstallEnabled(context)) {
                                            // Each finished file is handed over at once, one app
                                            // per start, rather than after the whole queue.
                                            if (!InstallUpdatesService.isRunning()) {
                                                Intent intent = new Intent(this.getApplicationContext(), InstallUpdatesService.class);
                                                ArrayList<App> apps = new ArrayList<>();
                                                apps.add(app);
                                                intent.putParcelableArrayListExtra("AppsToInstall", apps);
                                                //background = 0 significa instalación manual
                                                if (background == 0) intent.putExtra("background", false);
                                                this.startService(intent);
                                            } else {
                                                InstallUpdatesService.enqueueApp(app);
                                            }
                                        }
                                    } else {
                                        //Falló la descarga
                                        failedCount++;
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The next app is popped only after the current one is done, so a worker runs one
            // download at a time.
            app = popUpdate();
        }
    }

    private void onQueueProcessed(Context context) {
        // Only the top activity of Utils.activityStack is told, and only when it is a
        // TvMainActivity while the app is in the foreground.
        if (UptodownApp.isInForeground()) {
            //Avisar a la activity actual si es TvMainActivity
            if (Utils.activityStack != null && Utils.activityStack.size() > 0) {
                Activity currActivity = Utils.activityStack.get(Utils.activityStack.size() - 1);
                if (currActivity instanceof TvMainActivity) {
                    ((TvMainActivity) currActivity).onUpdatesDownloadFinished();
                }
            }
        }
        // todas is true when no download failed or when some stored update lacks a valid file,
        // e.g. failedCount 2 with every stored file parsing gives false and no notification. The
        // notification also needs root installation off or auto-install off, and it is told
        // whether updatedCount is above zero.
        boolean todas = failedCount == 0 || !this.allUpdatesDownloaded(context);
        //Mostrar la notificación salvo que las actualizaciones se instalen automáticamente
        if (todas && (!(SettingsPreferences.Companion.isInstallApkRooted(this) || SettingsPreferences.Companion.isInstallApkAsRootSystem(this))
                || !SettingsPreferences.Companion.isAutoInstallEnabled(context)))
            NotificationHelper.showUpdatesDownloadedNotification(context, updatedCount > 0);
        // Stops the service once the run is over, whether or not a notification was shown.
        this.stopUpdates();
    }

    private boolean allUpdatesDownloaded(Context context) {
        // Starts true, so an empty update table counts as all downloaded.
        boolean allDownloaded = true;
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.open();
        ArrayList<Update> updates = db.getUpdates();
        db.close();
        for (int i = 0; i < updates.size(); i++) {
            // Each stored update needs a file at the downloads path plus its file name that
            // PackageManager parses with versionName and packageName; the first miss ends the
            // check with false.
            File xapkFile = new File(new PathUtils().getPathDownloads(context) + updates.get(i).getFileName());
            if (xapkFile.exists()) {
                PackageManager pm = getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(xapkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                if (packageInfo == null || packageInfo.versionName == null || packageInfo.packageName == null) {
                    allDownloaded = false;
                    break;
                }
            } else {
                allDownloaded = false;
                break;
            }
        }
        return allDownloaded;
    }

    /**
     * Detiene el servicio
     */
    private void stopUpdates() {
        // Clears running before stopSelf so isRunning reports false at once, before onDestroy
        // runs.
        running = false;
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        // Sends 103 with an empty bundle to mark the end of the run, then resets updatedCount and
        // refreshes the downloads list.
        running = false;
        if (Utils.resultReceiver != null) {
            Bundle bundle = new Bundle();
            Utils.resultReceiver.send(103, bundle);
        }
        updatedCount = 0;
        Utils.refreshDownloads(getApplicationContext());
        super.onDestroy();
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean isDownloadingAll() {
        return downloadAll;
    }

    public static void cancelUpdate(String packagename) {
        // Removes an app only while it is still waiting in the queue; a download that has already
        // started keeps going.
        if (running) {
            removeFromQueue(packagename);
        }
    }

    public static void cancelAll() {
        if (running) {
            // cancelled is read on every buffer in downloadUpdate, so running downloads stop and
            // delete their files, and clearing the queue keeps workers from taking more.
            cancelled = true;
            clearQueue();
        }
    }

    /**
     * Downloads url into the downloads folder, resuming a partial file, then checks its SHA-512;
     * returns true only for a complete file with a matching hash or when the server reports no
     * bytes left.
     */
    private boolean downloadUpdate(String url, Update update, String sha512) {
        boolean completed = false;
        HttpURLConnection urlConnection = null;
        InputStream is = null;
        FileOutputStream out = null;
        File xapkPath;
        File xapkFile;
        Answers.getInstance().logCustom(new CustomEvent("Download update start").putCustomAttribute("packagename", update.getPackageName()));
        Apk apk = new Apk();
        apk.setPackageName(update.getPackageName());
        apk.setUrl(url);
        // Package com.example.app with versionCode 42 gives com.example.app42.apk, so another
        // versionCode writes to another file.
        apk.setFileName(update.getPackageName() + update.getVersionCode() + ".apk");
        DatabaseHelper db = null;
        try {
            db = DatabaseHelper.getInstance(this.getApplicationContext());
            db.open();
            xapkPath = new File(new PathUtils().getPathDownloads(this.getApplicationContext()));
            // Two workers may create the folder at once: only a folder that still isn't there fails.
            if (!xapkPath.mkdirs() && !xapkPath.isDirectory()) {
                db.close();
                return false;
            }

            if (apk.getFileName() == null || apk.getUrl() == null) {
                db.close();
                return false;
            }
            xapkFile = new File(xapkPath, apk.getFileName());
            int downloaded = 0;
            // An existing file is treated as a partial download and its length becomes the resume
            // offset.
            if (xapkFile.exists()) {
                downloaded = (int) xapkFile.length();
            }
            urlConnection = (HttpURLConnection) new URL(apk.getUrl()).openConnection();
            if (downloaded > 0) {
                // Asks the server for the bytes from the offset on and appends them; otherwise the
                // file is written from the start.
                urlConnection.setRequestProperty("Range", "bytes=" + (downloaded) + "-");
                out = new FileOutputStream(xapkFile, true);
            } else {
                out = new FileOutputStream(xapkFile);
            }
            urlConnection.connect();
            is = urlConnection.getInputStream();
            // For a resumed request the content length covers the remaining part only, so
            // totalSize adds the offset.
            int size = urlConnection.getContentLength();
            long availableSpace = xapkPath.getUsableSpace();
            // The file name and downloading flag are saved before any bytes arrive, so
            // filterNotDownloaded on a later start can find the file.
            update.setFileName(apk.getFileName());
            update.setDownloading(1);
            db.insertUpdate(update);
            // Zero remaining bytes counts as already complete, skipping the hash check and
            // updatedCount.
            if (size == 0) {
                //No queda nada por descargar
                is.close();
                out.close();
                urlConnection.disconnect();
                db.close();
                Answers.getInstance().logCustom(new CustomEvent("Download update complete").putCustomAttribute("packagename", update.getPackageName()));
                return true;
            }
            // Without a known length, progress and space can't be computed, so the file is deleted
            // and the update marked not downloading.
            if (size == -1) {
                //Tamaño desconocido
                is.close();
                out.close();
                urlConnection.disconnect();
                Utils.deleteDownloadedFile(this.getApplicationContext(), apk.getFileName());
                update.setDownloading(0);
                db.updateUpdate(update);
                db.close();
                Answers.getInstance().logCustom(new CustomEvent("Download update fail").putCustomAttribute("packagename", update.getPackageName()));
                return false;
            }
            int totalSize = downloaded + size;
            // Free space must exceed the full size, e.g. 3,000,000 bytes on disk plus 2,000,000
            // remaining gives 5,000,000, which must be under the usable space.
            if (availableSpace > totalSize) {
                byte[] buffer = new byte[8192];
                int len = 0;
                long mTime = System.currentTimeMillis();
                int lastNotificationPercentage = 0;
                boolean error = false;
                String packageName = apk.getPackageName();
                if (packageName != null && update.getFileName() == null) {
                    update.setFileName(apk.getFileName());
                    db.updateUpdate(update);
                }
                while ((len = is.read(buffer, 0, buffer.length)) > 0) {
                    if (cancelled) {
                        error = true;
                        break;
                    }
                    out.write(buffer, 0, len);
                    downloaded += len;
                    // Progress is measured against the full file, so a resume starts at its old
                    // percentage: 3,500,000 of 5,000,000 bytes gives 70.
                    int progress = (int) (downloaded * 100.0 / totalSize);
                    // Publishes on a jump of more than ten points, or after a second with any
                    // gain; from 20, 31 is sent at once while 25 waits until a second has passed.
                    if (progress > lastNotificationPercentage + 10 || ((System.currentTimeMillis() > mTime + 1000) && progress > lastNotificationPercentage)) {
                        //Actualizar progreso
                        lastNotificationPercentage = progress;
                        // Space is rechecked only at these publish points; when it runs out the
                        // loop ends with error set.
                        mTime = System.currentTimeMillis();

                        //Publicar cambio de % a través del ResultReceiver
                        if (Utils.hasEnoughSpace(this.getApplicationContext(), apk.getFileName())) {
                            //Sigue habiendo espacio en el dispositivo
                            update.setProgress(progress);
                            db.updateUpdate(update);
                            if (Utils.resultReceiver != null) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("all_downloads", downloadAll);
                                Utils.resultReceiver.send(101, bundle);
                            }
                        } else {
                            //Ya no queda espacio para la descarga
                            error = true;
                            break;
                        }
                    }

                }
                is.close();
                out.close();
                urlConnection.disconnect();
                // The hash covers the whole file, resumed part included, so a leftover partial
                // file that doesn't match also fails and is deleted.
                String sha512_compare = FileHashUtils.computeSha512(xapkFile.getAbsolutePath());
                if (sha512 == null || !sha512.equalsIgnoreCase(sha512_compare)) {
                    Utils.deleteDownloadedFile(this.getApplicationContext(), apk.getFileName());
                    error = true;
                }
                completed = !error;
                // A cancel always deletes the file and fails the download, even when the hash
                // matched.
                if (cancelled) {
                    Utils.deleteDownloadedFile(this.getApplicationContext(), apk.getFileName());
                    completed = !cancelled;
                }
                // The update is marked at 100 and not downloading whatever the result, and code
                // 100 goes out with a null bundle.
                update.setProgress(100);
                update.setDownloading(0);
                if (Utils.resultReceiver != null) {
                    Utils.resultReceiver.send(100, null);
                }
                if (completed) {
                    // When this app updates itself, a notification with the file's Uri is shown in
                    // addition to any install handoff in processQueue.
                    if (update.getPackageName() != null && update.getPackageName().equalsIgnoreCase(this.getPackageName())) {
                        //Es la propia Uptodown, lanzar un notification para instalar
                        NotificationHelper.showSelfUpdateNotification(this.getApplicationContext(), this.getResources().getString(R.string.app_name), this.getString(R.string.notification_msg_update_uptodown), Uri.fromFile(xapkFile));
                    }
                }
            } else {
                //No hay espacio suficiente
                is.close();
                out.close();
                urlConnection.disconnect();
                // Not enough space deletes the partial file, so the next attempt starts from zero,
                // and sends 104.
                Utils.deleteDownloadedFile(this.getApplicationContext(), apk.getFileName());
                Utils.refreshDownloads(this.getApplicationContext());
                update.setDownloading(0);
                update.setProgress(0);
                if (Utils.resultReceiver != null) {
                    Utils.resultReceiver.send(104, null);
                }
                completed = false;
            }
            // Saves the final progress and state for both the finished and the no-space paths.
            db.updateUpdate(update);
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception closes what was opened, marks the update not downloading and sends
            // 102; the file is kept, so a later run can resume from its length.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            completed = false;
            update.setDownloading(0);
            if (db != null) {
                // The database may already be closed when the exception hits, so it is reopened
                // for the final save.
                if (!db.isOpen())
                    db.open();
                db.updateUpdate(update);
                db.close();
            }
            if (Utils.resultReceiver != null) {
                Utils.resultReceiver.send(102, null);
            }
        }

        // Only completed downloads raise updatedCount, which onQueueProcessed passes to the
        // notification.
        if (completed) {
            Answers.getInstance().logCustom(new CustomEvent("Download update complete").putCustomAttribute("packagename", update.getPackageName()));
            updatedCount++;
        } else {
            Answers.getInstance().logCustom(new CustomEvent("Download update fail").putCustomAttribute("packagename", update.getPackageName()));
        }
        return completed;
    }
}
