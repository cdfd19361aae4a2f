/*
 * Installs downloaded updates one app at a time as a started Android service. onStartCommand reads
 * the "background" flag and the "AppsToInstall" list from the intent, makes that list the static
 * queue, and calls startInstall. Each InstallTask takes one app off the queue on a thread-pool
 * thread, looks up its stored update and hands the file in the downloads folder to
 * InstallerActivity. onPostExecute then starts the next task, until an empty queue makes the
 * service stop itself. The queue, the running flag and the current instance are static, so other
 * code can add apps while the service runs.
 */
package com.syleria.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.syleria.activities.InstallerActivity;
import com.syleria.activities.SettingsPreferences;
import com.syleria.models.App;
import com.syleria.models.Update;
import com.syleria.util.DatabaseHelper;
import com.syleria.util.PathUtils;
import com.syleria.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InstallUpdatesService extends Service {
    /**
     * Guards every read and write of pendingApps, because pool threads and callers of the enqueue
     * methods reach it from different threads.
     */
    private static final Object lock = new Object();

    // Queue of apps whose downloaded updates are still to be installed
    private static ArrayList<App> pendingApps;
    /**
     * Set in onStartCommand and cleared by finish and onDestroy; startInstall does nothing while
     * it is false.
     */
    private static boolean running = false;
    private boolean background = true;
    /**
     * Set in onStartCommand; startInstall reads it, so it depends on a start having happened
     * first.
     */
    private static InstallUpdatesService instance;

    /**
     * Removes from the front, so apps install in the order given; returns null for a null or empty
     * queue, which ends the chain of tasks.
     */
    private static App takeNextApp() {
        synchronized (lock) {
            if (pendingApps != null && pendingApps.size() > 0) {
                return pendingApps.remove(0);
            }
            return null;
        }
    }

    private static void setPendingApps(ArrayList<App> apps) {
        synchronized (lock) {
            pendingApps = apps;
        }
    }

    /**
     * Adds only when a queue already exists and does not start a task itself; a running chain
     * picks the app up on a later step.
     */
    public static void enqueueApp(App app) {
        synchronized (lock) {
            if (pendingApps != null) {
                pendingApps.add(app);
            }
        }
    }

    public static void enqueueApps(ArrayList<App> apps) {
        synchronized (lock) {
            if (pendingApps != null) {
                pendingApps.addAll(apps);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays true unless a non-empty list arrives, so the finally block stops the service for
        // an intent with no apps or after an exception.
        boolean finishNow = true;
        try {
            if (intent != null) {
                running = true;
                instance = this;

                background = true;
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (extras.containsKey("background")) {
                        background = extras.getBoolean("background");
                    }
                    if (extras.containsKey("AppsToInstall")) {
                        ArrayList<App> apps = extras.getParcelableArrayList("AppsToInstall");
                        if (apps != null && apps.size() > 0) {
                            finishNow = false;
                            setPendingApps(apps);
                            startInstall();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (finishNow) {
                finish();
            }
        }
        // With START_STICKY the system may restart the service with a null intent; that start
        // skips the body and stops at once.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startInstall(){
        if(InstallUpdatesService.isRunning()) {
            if (SettingsPreferences.Companion.isInstallUpdatesEnabled(instance.getApplicationContext())) {
                new InstallTask(instance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Installing updates is off: nothing will take the queue, so the service stops.
                instance.finish();
            }
        }
    }

    private static class InstallTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<InstallUpdatesService> serviceRef;
        /**
         * Set only when the queue was empty, which tells stopIfDone to stop the service instead of
         * starting another task.
         */
        private boolean noAppFound = false;
        private InstallTask(InstallUpdatesService service){
            serviceRef = new WeakReference<>(service);
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // One app per task; onPostExecute starts the task for the next one.
            installNextApp();
            return null;
        }

        protected void installNextApp(){
            InstallUpdatesService service = serviceRef.get();
            if(service != null) {
                App app = takeNextApp();
                if (app != null) {
                    DatabaseHelper db = DatabaseHelper.getInstance(service.getApplicationContext());
                    // The database is opened and closed around this single lookup.
                    db.open();
                    Update update = db.getUpdate(app.getPackagename());
                    db.close();
                    // An app with no stored update is dropped without installing.
                    if (update != null) {
                        String externalPath = new PathUtils().getPathDownloads(service.getApplicationContext())
                                + update.getFileName();
                        File updateFile = new File(externalPath);

                        InstallerActivity.startInstall(service.getApplicationContext(),
                                updateFile, service.background);
                    }
                } else {
                    noAppFound = true;
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            stopIfDone();
        }

        /**
         * Chains tasks so that only one runs at a time. If the service has already been collected,
         * the chain ends here without calling finish.
         */
        protected void stopIfDone(){
            InstallUpdatesService service = serviceRef.get();
            if(noAppFound && service != null) {
                service.finish();
            } else if (service != null) {
                startInstall();
            }
        }
    }

    private void finish(){
        running = false;
        stopSelf();
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onDestroy() {
        running = false;
        Utils.onInstallServiceDestroyed(getApplicationContext());
        super.onDestroy();
    }
}
