/*
 * Runs the periodic device tracking. A broadcast from the alarm, or a direct call, starts
 * TrackingTask, which reads its context, logger and callback from the receiver's fields. The task
 * sends the list of installed apps to the server in up to three rounds. From the replies it stores
 * pending updates in the database, then chooses between a notification, a background download and
 * an APK upload the server asked for. A 503 reply stores a maintenance deadline in shared
 * preferences, and onReceive reads it to postpone runs. A run that got past UptodownApp.canTrack
 * schedules the next alarm 30 minutes after it finishes.
 */
package com.syleria.receivers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.syleria.UptodownApp;
import com.syleria.activities.SettingsPreferences;
import com.syleria.listeners.TrackingCallback;
import com.syleria.listeners.TrackingLogger;
import com.syleria.models.ApiRequestParams;
import com.syleria.models.ApiResponse;
import com.syleria.models.App;
import com.syleria.models.ConfigManager;
import com.syleria.models.Update;
import com.syleria.services.DownloadUpdatesService;
import com.syleria.tv.ui.activity.TvMainActivity;
import com.syleria.util.ApiClient;
import com.syleria.util.DatabaseHelper;
import com.syleria.util.FileHashUtils;
import com.syleria.util.NotificationHelper;
import com.syleria.util.Utils;
import com.syleria.util.upload.ApkUploader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingReceiver extends BroadcastReceiver {

    /**
     * Each entry point sets this before starting a task, and the task reads it through its weak
     * reference.
     */
    private Context mContext;
    /**
     * Stays null for runs started by the alarm. When set and isDefaultApi is false, every request
     * in the run goes to the alternative endpoints.
     */
    private TrackingLogger mLogger;
    /**
     * 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes.
     */
    private static long TRACKING_INTERVAL = 1000 * 60 * 30;
    /**
     * Set only by startTrackingWithCallback; the task calls it on the UI thread before and after
     * the run.
     */
    private TrackingCallback mCallback;

    /**
     * During maintenance the next attempt is pushed back a full interval. While Utils.isBusy
     * reports true it is retried after one minute. Otherwise the task runs and schedules the
     * following alarm itself.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        if(!isInMaintenance(context)) {
            if(!Utils.isBusy(context)) {
                new TrackingTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else {
                scheduleTracking(context, 60 * 1000);
            }
        }else{
            scheduleTracking(context, TRACKING_INTERVAL);
        }
    }

    /**
     * The one-argument TrackingTask constructor keeps bBackground true, so this run may start
     * background downloads.
     */
    public void startTracking(Context context, TrackingLogger logger) {
        mContext = context;
        mLogger = logger;
        new TrackingTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Passing false for inBackground stops processUpdates from starting downloads. It also lets
     * onPostExecute refresh the screen even when automatic downloading is on.
     */
    public void startTrackingWithCallback(Context c, TrackingCallback callback, boolean inBackground) {
        mContext = c;
        mCallback = callback;
        new TrackingTask(this, inBackground).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The same request code 0 and the same explicit intent give the same PendingIntent each time.
     * Calling AlarmManager.set with it replaces any alarm already pending, so only one tracking
     * alarm is pending at a time. RTC_WAKEUP fires by wall-clock time and can wake the device.
     */
    public static void scheduleTracking(Context context, long millis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if(alarmManager!=null) {
            Intent intent = new Intent(context, TrackingReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pendingIntent);
        }
    }

    /**
     * FLAG_NO_CREATE makes getBroadcast return null instead of creating a PendingIntent. The
     * result is true only when a matching PendingIntent already exists.
     */
    public static boolean isTrackingScheduled(Context context) {
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
                new Intent(context, TrackingReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);

        return alarmUp;
    }

    /**
     * Holds the receiver through a WeakReference, so the task does not keep it alive. Each
     * callback does nothing once the referent has been collected.
     */
    private static class TrackingTask extends AsyncTask<Void, Void , Void> {

        /**
         * Loaded in doInBackground and reused in onPostExecute when the API configuration still
         * has to be fetched.
         */
        private ApiRequestParams apiRequestParams = new ApiRequestParams();
        /**
         * Stays 0 when the receiver is gone or canTrack refuses. onPostExecute then skips the
         * rescheduling, the screen refresh and trackingFinished.
         */
        private long startTime;
        /**
         * Starts at 0 and is overwritten only when a reply contains "success". A later reply
         * without that key therefore keeps the code from the previous round.
         */
        private int successCode;
        /**
         * Read once, from the first reply only. The value 1 selects the second round, and any
         * other value handles the first reply directly.
         */
        private int changesCode;
        private ApiResponse apiResponse;
        private WeakReference<TrackingReceiver> trackingReceiverWeakReference;
        /**
         * True unless a caller passes otherwise. It is forwarded to every processUpdates call and
         * read in onPostExecute.
         */
        private boolean bBackground=true;

        TrackingTask(TrackingReceiver trackingReceiver) {
            trackingReceiverWeakReference = new WeakReference<>(trackingReceiver);
        }

        TrackingTask(TrackingReceiver trackingReceiver, boolean bBackground) {
            trackingReceiverWeakReference = new WeakReference<>(trackingReceiver);
            this.bBackground = bBackground;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            TrackingReceiver trackingReceiver = trackingReceiverWeakReference.get();
            if(trackingReceiver!=null) {
                if(trackingReceiver.mCallback!=null) {
                    trackingReceiver.mCallback.onTrackingStart();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            TrackingReceiver trackingReceiver = trackingReceiverWeakReference.get();
            if(trackingReceiver!=null) {
                try {
                    // Setting startTime here marks the run as started. A request that fails later
                    // still leads to a new alarm in onPostExecute.
                    if (UptodownApp.canTrack()) {
                        startTime = System.currentTimeMillis();
                        // Almacenamos la información del dispositivo
                        apiRequestParams.load(trackingReceiver.mContext);

                        // Obtenemos la lista de las apps instaladas en el dispositivo
                        ArrayList<App> appsInstaladas = Utils.loadInstalledApps(trackingReceiver.mContext);

                        // Obtenemos los datos pasados a JSON
                        ApiClient apiClient = new ApiClient(trackingReceiver.mContext);
                        JSONObject jsonObjectTracking = null;

                        String apps = Utils.getAppsJson(appsInstaladas);
                        PackageInfo packageInfo = trackingReceiver.mContext.getPackageManager().getPackageInfo(trackingReceiver.mContext.getPackageName(), 0);
                        // The endpoint choice is the same in all three rounds: default endpoints
                        // when there is no logger or the logger asks for the default API.
                        if(trackingReceiver.mLogger==null || (trackingReceiver.mLogger!=null && trackingReceiver.mLogger.isDefaultApi())) {
                            apiResponse = apiClient.sendTracking(apps, appsInstaladas.size(), apiRequestParams, packageInfo.versionCode, trackingReceiver.mLogger);
                        }else {
                            apiResponse = apiClient.sendTrackingAlternative(apps, appsInstaladas.size(), apiRequestParams, packageInfo.versionCode, trackingReceiver.mLogger);
                        }
                        // A null, error or empty reply skips all parsing, including the beta date
                        // check below. A 503 has already stored the maintenance deadline by now.
                        if(trackingReceiver.handleServerResponse(apiResponse, trackingReceiver.mContext)) {
                            jsonObjectTracking = new JSONObject(apiResponse.getJson());
                            // Comprobamos si hemos recibido algún tipo de error
                            if (!jsonObjectTracking.isNull("success")) {
                                successCode = jsonObjectTracking.getInt("success");
                            }

                            // Comprobamos si existen cambios en el tracking
                            if (!jsonObjectTracking.isNull("changes")) {
                                changesCode = jsonObjectTracking.getInt("changes");
                            }

                            // After a successful first round the config id and date are cleared.
                            // This keeps the later rounds of this run from sending them again.
                            if (successCode == 1) {
                                // Guardamos el flag de que ya se ha enviado el primer tracking
                                SettingsPreferences.Companion.setFirstTrackingSent(trackingReceiver.mContext, true);
                                // Actualizamos el modelo de configuración del api
                                SettingsPreferences.Companion.updateApiConfig(trackingReceiver.mContext);
                                apiRequestParams.setConfigId(null);
                                apiRequestParams.setConfigDate(null);

                                // When the server reports changes, the full app list is sent in a
                                // second round. Otherwise the first reply is processed at once,
                                // with useMd5 true, and any APK upload request is handled.
                                if (changesCode == 1) {
                                    ArrayList<App> appsUpdate = null;
                                    // Si el tracking me devuelve cambios en las apps instaladas debemos hacer otro tracking para obtener las actualizaciones
                                    if(trackingReceiver.mLogger==null || (trackingReceiver.mLogger!=null && trackingReceiver.mLogger.isDefaultApi())) {
                                      apiResponse  = apiClient.sendApps(appsInstaladas, apiRequestParams, packageInfo.versionCode, trackingReceiver.mLogger);
                                    }else {
                                       apiResponse = apiClient.sendAppsAlternative(appsInstaladas, apiRequestParams, packageInfo.versionCode, trackingReceiver.mLogger);
                                    }
                                    if(trackingReceiver.handleServerResponse(apiResponse, trackingReceiver.mContext)) {
                                        jsonObjectTracking = new JSONObject(apiResponse.getJson());
                                        if (!jsonObjectTracking.isNull("success")) {
                                            successCode = jsonObjectTracking.getInt("success");
                                        }
                                        if (successCode == 1) {
                                            // Obtenemos la lista de apps a actualizar que hay en el dispositivo
                                            if (!jsonObjectTracking.isNull("apps")) {
                                                appsUpdate = new ArrayList<>();
                                                JSONArray jsonArray = jsonObjectTracking.getJSONArray("apps");
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                    if (!jsonObject.isNull("md5")) {
                                                        String md5 = jsonObject.getString("md5");
                                                        for (App app : appsInstaladas) {
                                                            if (md5.equalsIgnoreCase(app.getMd5signature())) {
                                                                appsUpdate.add(app);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Inicializamos la variable que almacena el ID_Device
                                            String id_device = null;

                                            // A device id that equals the id this run sent means
                                            // the server has stored it, so the file hash is
                                            // removed from the saved device data.
                                            if (!jsonObjectTracking.isNull("device")) {
                                                JSONObject jsonObjectDevice = jsonObjectTracking.getJSONObject("device");
                                                if (!jsonObjectDevice.isNull("id_device")) {
                                                    id_device = jsonObjectDevice.getString("id_device");
                                                }
                                                if (id_device != null) {
                                                    if (apiRequestParams != null && apiRequestParams.getIdDevice() != null) {
                                                        if (apiRequestParams.getIdDevice().equalsIgnoreCase(id_device)) {
                                                            // Actualizamos el modelo DeviceInfo para eliminar la referencia al parámetro file_hash
                                                            apiRequestParams.removeFileHash(trackingReceiver.mContext);
                                                        }
                                                    }
                                                }
                                            }

                                            // Procesamos las actualizaciones
                                            trackingReceiver.processUpdates(trackingReceiver.mContext, jsonObjectTracking, appsInstaladas, bBackground, false);

                                            // The update list above was processed with useMd5
                                            // false, so a reply without "updates" kept the stored
                                            // updates. The third round runs when some apps matched
                                            // or a device id came back. In the second case
                                            // appsUpdate can be null or empty and is sent as it
                                            // is.
                                            if ((appsUpdate != null && appsUpdate.size() > 0) || id_device != null) {
                                                // Enviamos la información ampliada y reportamos de nuevo las actualizaciones y ya enviamos el id_device
                                                if(trackingReceiver.mLogger==null || (trackingReceiver.mLogger!=null && trackingReceiver.mLogger.isDefaultApi())) {
                                                    apiResponse = apiClient.sendAppsDetail(appsUpdate, apiRequestParams, packageInfo.versionCode, trackingReceiver.mLogger);
                                                }else {
                                                    apiResponse = apiClient.sendAppsDetailAlternative(appsUpdate, apiRequestParams, packageInfo.versionCode, trackingReceiver.mLogger);
                                                }
                                                if(trackingReceiver.handleServerResponse(apiResponse, trackingReceiver.mContext)) {
                                                    jsonObjectTracking = new JSONObject(apiResponse.getJson());
                                                    if (!jsonObjectTracking.isNull("success")) {
                                                        successCode = jsonObjectTracking.getInt("success");
                                                    }

                                                    if (successCode == 1) {
                                                        // Procesamos nuevamente las actualizaciones
                                                        trackingReceiver.processUpdates(trackingReceiver.mContext, jsonObjectTracking, appsUpdate, bBackground, true);

                                                        // Marcamos como ignoradas las apps que nos indica el servidor
                                                        if (!jsonObjectTracking.isNull("apps_to_ignore")) {
                                                            // Each name in apps_to_ignore is compared, ignoring
                                                            // case, with the ignore id of the matched apps. The
                                                            // first match is flagged with ignoreUpdates = 1 and
                                                            // written back. Names with no match change nothing.
                                                            if (appsUpdate != null && appsUpdate.size() > 0) {
                                                                JSONArray jsonArray = jsonObjectTracking.getJSONArray("apps_to_ignore");
                                                                DatabaseHelper dbh = DatabaseHelper.getInstance(trackingReceiver.mContext);
                                                                dbh.open();
                                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                                    String name = jsonArray.getString(i);
                                                                    for (int j = 0; j < appsUpdate.size(); j++) {
                                                                        if (name.equalsIgnoreCase(appsUpdate.get(j).getIgnoreId())) {
                                                                            appsUpdate.get(j).setIgnoreUpdates(1);
                                                                            dbh.updateApp(appsUpdate.get(j));
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                                dbh.close();
                                                            }
                                                        }

                                                    } // Fin if success=1

                                                } // Fin comprobación tracking 2

                                            }
                                        }
                                    }
                                }else {

                                    // Actualizamos los datos del appmanager
                                    trackingReceiver.processUpdates(trackingReceiver.mContext, jsonObjectTracking, appsInstaladas, bBackground, true);

                                    // Si el servidor solicita el envío de una apk obtenemos su md5 y la url de subida
                                    if (!jsonObjectTracking.isNull("send_apk")) {
                                        JSONObject jsonObjectSendApk = jsonObjectTracking.getJSONObject("send_apk");
                                        String md5 = null;
                                        if (!jsonObjectSendApk.isNull("md5")) {
                                            md5 = jsonObjectSendApk.getString("md5");
                                        }
                                        String url = null;
                                        if (!jsonObjectSendApk.isNull("url_subida")) {
                                            url = jsonObjectSendApk.getString("url_subida");
                                        }

                                        // When uploads are not allowed, or md5 or url is missing,
                                        // nothing is uploaded and an Answers event records the
                                        // request's values.
                                        if (Utils.canUploadApks(trackingReceiver.mContext)) {
                                            if (md5 != null && url != null) {
                                                // Obtenemos el sourceDir de la apk que tiene este md5
                                                PackageManager packageManager = trackingReceiver.mContext.getPackageManager();
                                                for (App app : appsInstaladas) {
                                                    if (app != null) {
                                                        if (app.getMd5signature() != null) {
                                                            if (app.getMd5signature().equalsIgnoreCase(md5)) {
                                                                // No subimos la apk marcada con este hash
                                                                if (app.getHash() == null || !app.getHash().equalsIgnoreCase("e89b158e4bcf988ebd09eb83f5378e87")) {
                                                                    // getApplicationInfo throws NameNotFoundException if
                                                                    // the package was removed since the list was loaded.
                                                                    // That ends the run through the outer catch, and the
                                                                    // finally block still runs.
                                                                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(app.getPackagename(), PackageManager.GET_META_DATA);
                                                                    ApkUploader apkUploader = new ApkUploader();
                                                                    // The file hash of the installed APK is sent along
                                                                    // with its md5 signature to the url the server gave.
                                                                    String sha1 = FileHashUtils.getHash(applicationInfo.sourceDir);
                                                                    apkUploader.upload(trackingReceiver.mContext, applicationInfo.sourceDir, app.getMd5signature(), sha1, trackingReceiver.mLogger, url);
                                                                }
                                                                break;
                                                            }
                                                        }

                                                    }
                                                }
                                            } // Fin url
                                            else {
                                                Answers.getInstance().logCustom(new CustomEvent("Upload apk request failed")
                                                        .putCustomAttribute("md5", md5)
                                                        .putCustomAttribute("url_subida", url));
                                            }
                                        }

                                        else {
                                            Answers.getInstance().logCustom(new CustomEvent("Upload apk request ignored")
                                                    .putCustomAttribute("md5", md5));

                                        }

                                    } // Fin !send_apk

                                }

                            }

                            // Aunque hubiera error si tenemos modo beta obtenemos la fecha hasta la que se ha prorrogado el modo beta
                            if(SettingsPreferences.Companion.isBetaMode(trackingReceiver.mContext)) {
                                String dateLimit = SettingsPreferences.Companion.getDateLimit(trackingReceiver.mContext);
                                if(trackingReceiver.mLogger!=null && dateLimit!=null) {
                                    trackingReceiver.mLogger.log("dateLimit = " + dateLimit);
                                }
                                if(dateLimit==null || dateLimit.length()==0) {
                                    apiResponse = apiClient.getDateLimit(packageInfo.versionCode, trackingReceiver.mLogger);
                                    if(apiResponse!=null && !apiResponse.isError()) {
                                        if(apiResponse.getJson()!=null) {
                                            JSONObject jsonObjectDateLimit = new JSONObject(apiResponse.getJson());
                                            if (!jsonObjectDateLimit.isNull("date_limit")) {
                                                dateLimit = jsonObjectDateLimit.getString("date_limit");
                                                SettingsPreferences.Companion.setDateLimit(trackingReceiver.mContext, dateLimit);
                                            }
                                        }
                                    }
                                }
                            }


                        }

                    }
                }catch (Exception e) {
                    // Catching Error as well keeps failures such as running out of memory from
                    // ending the task. onPostExecute still runs and reschedules.
                    e.printStackTrace();
                    if(trackingReceiver.mLogger!=null) {
                        trackingReceiver.mLogger.log("\n**********EXCEPTION**********\n" + e.getMessage());
                    }
                }catch (Error err) {
                    if(trackingReceiver.mLogger!=null) {
                        trackingReceiver.mLogger.log("\n**********ERROR**********\n" + err.getMessage());
                    }
                }finally {
                    if(trackingReceiver.mLogger!=null) {
                        trackingReceiver.mLogger.log("\n**********FIN TRACKING**********\n");
                    }
                    try {
                        // Runs whether the run succeeded or not. Its own failure is only printed,
                        // so it cannot hide the outcome of the run.
                        Utils.cleanUp(trackingReceiver.mContext);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after doInBackground and reports the finish to the callback,
            // if there is one.
            TrackingReceiver trackingReceiver = trackingReceiverWeakReference.get();
            if(trackingReceiver!=null) {
                if(trackingReceiver.mCallback!=null) {
                    trackingReceiver.mCallback.onTrackingFinish();
                }
                // After a 503, this schedules the next alarm 30 minutes away. onReceive then finds
                // the maintenance deadline still in the future and keeps pushing the alarm back 30
                // minutes until the deadline passes.
                if(startTime>0) {
                    // Lanzamos el tracking dentro de otros 30 minutos
                    scheduleTracking(trackingReceiver.mContext, TRACKING_INTERVAL);

                    // Si aún no hemos recibido la configuración del API la descargamos
                    if(!SettingsPreferences.Companion.isApiConfigReceived(trackingReceiver.mContext)) {
                        new ConfigManager(trackingReceiver.mContext).loadConfig(trackingReceiver.mContext, apiRequestParams);
                    }
                    // Tras el tracking comprobamos si existen nuevas aplicaciones para mostrarlas en pantalla
                    if((!SettingsPreferences.Companion.isDownloadUpdatesAuto(trackingReceiver.mContext)) || (SettingsPreferences.Companion.isDownloadUpdatesAuto(trackingReceiver.mContext) && (!bBackground || UptodownApp.isInForeground())) ) {
                        if(UptodownApp.hasActivitiesOpen()) {
                            if(Utils.activityStack != null && Utils.activityStack.size() > 0) {
                                // Only refreshes when the most recently added activity is
                                // TvMainActivity.
                                Activity activity = Utils.activityStack.get(Utils.activityStack.size()-1);
                                if(activity instanceof TvMainActivity) {
                                    ((TvMainActivity) activity).refreshUpdates();
                                }
                            }
                        }
                    }
                    // Called only for runs that got past canTrack, which matches the rescheduling
                    // above.
                    UptodownApp.trackingFinished();
                }
            }

        }

    } // Fin clase TrackingTask


    /**
     * Returns true only for a reply that is not an error and has a non-empty JSON body. A null
     * reply gives false. An error 503 stores a maintenance deadline, defaulting to 86400 seconds
     * (one day) unless the body has "seconds", and clears the stored and cached updates. A 526
     * status sets its preference flag whether the reply is an error or not.
     */
    private boolean handleServerResponse(ApiResponse response, Context context) throws JSONException {
        boolean isRespondeValida = false;
        // Si recibimos un error 503 es que se está en mentenimiento
        if(response!=null && response.isError()) {
            if (response.getStatusCode() == 503) {
                long maintenanceTime = 86400;
                if (response.getJson() != null) {
                    if (response.getJson().length() > 0) {
                        // Obtenemos el número de segundos que va a durar el mantenimiento enviados por el servidor
                        try {
                            JSONObject jsonObjectMaintenance = new JSONObject(response.getJson());
                            if (!jsonObjectMaintenance.isNull("seconds")) {
                                maintenanceTime = jsonObjectMaintenance.getLong("seconds");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Guardamos los segundos que tiene que durar el mantenimiento anadiendo al tiempo actual los segundos enviados por el servidor
                setMaintenanceTime(context, maintenanceTime);
                // Eliminamos tablas de la base de datos
                DatabaseHelper dbh = DatabaseHelper.getInstance(context);
                dbh.open();
                dbh.deleteAllUpdates();
                dbh.close();
                Utils.setCachedUpdates(null);
            }else if(response.getStatusCode()==526) {
                // Usuario "prohibido" por mal uso de la API
                SettingsPreferences.Companion.setStatusCode526(context, true);
            }

        }else if(response!=null && response.getJson()!=null && response.getJson().length()>0){
            isRespondeValida = true;
            // Si recibimos un 526 indicamos a las preferencias ese dato
            if (response.getStatusCode() == 526) {
                SettingsPreferences.Companion.setStatusCode526(context, true);
            }
        }
        return isRespondeValida;
    }

    /**
     * Stores an absolute deadline in milliseconds. For example, a reply of 3600 seconds stores the
     * current time plus 3,600,000 ms.
     */
    private static void setMaintenanceTime(Context context, long maintenanceTime) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("SharedPreferencesTracking", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("maintenance_time", System.currentTimeMillis() + (maintenanceTime * 1000));
            editor.apply();
        }catch (Exception e) {
            e.getMessage();
        }

    }

    /**
     * False when no deadline is stored, when the deadline has passed, or when reading the
     * preferences throws.
     */
    private static boolean isInMaintenance(Context context) {
        boolean isInMaintenance = false;
        try {

            SharedPreferences preferences = context.getSharedPreferences("SharedPreferencesTracking", Context.MODE_PRIVATE);
            if (preferences.contains("maintenance_time")) {
                long maintenanceTime = preferences.getLong("maintenance_time", 0);
                if (System.currentTimeMillis() < maintenanceTime) {
                    isInMaintenance = true;
                }
            }
        }catch (Exception ignored){}

        return isInMaintenance;
    }

    /**
     * Builds an App from each entry in "updates". It fixes the status and detail page of the
     * matching database app, copies the page to the installed list, and stores or removes the
     * pending update through saveUpdate. It then reconciles the stored updates with the reply and
     * chooses between a notification and background downloads.
     */
    private void processUpdates(Context context, JSONObject jsonObject, ArrayList<App> appsInstaladas, boolean bBackground, boolean useMd5) throws JSONException{
        if(jsonObject.has("updates") && !jsonObject.isNull("updates")) {
            DatabaseHelper dbh = DatabaseHelper.getInstance(context);
            dbh.open();
            // Tras obtener las apps instaladas con actualización disponible debemos guardarlas en nuestra base de datos
            JSONArray jsonArrayUpdates = jsonObject.getJSONArray("updates");
            ArrayList<App> appsCompletas = new ArrayList<>();
            boolean bThereAre=false;
            for (int i = 0; i < jsonArrayUpdates.length(); i++) {
                JSONObject jsonObjectUpdate = jsonArrayUpdates.getJSONObject(i);
                App app = new App();
                if (!jsonObjectUpdate.isNull("name")) {
                    app.setName(jsonObjectUpdate.getString("name") );
                }
                if (!jsonObjectUpdate.isNull("packagename")) {
                    app.setPackagename(jsonObjectUpdate.getString("packagename"));
                }
                if (!jsonObjectUpdate.isNull("versionname")) {
                    app.setVersionName(jsonObjectUpdate.getString("versionname"));
                }
                if (!jsonObjectUpdate.isNull("versioncode")) {
                    app.setVersionCode(jsonObjectUpdate.getString("versioncode"));
                }
                if (!jsonObjectUpdate.isNull("virustotal")) {
                    app.setVirusTotal(jsonObjectUpdate.getString("virustotal"));
                }
                if (!jsonObjectUpdate.isNull("tamano")) {
                    app.setSize(jsonObjectUpdate.getLong("tamano"));
                }
                if (!jsonObjectUpdate.isNull("url_ficha")) {
                    app.setDetailUrl(jsonObjectUpdate.getString("url_ficha"));
                }

                // Comprobamos si tenemos esta aplicación en nuestra base de datos añadida
                App myApp = dbh.getApp(app.getPackagename());
                // Only a stored app that has no detail page yet is marked OUTDATED and given the
                // page. Apps that already have one are left untouched.
                if (myApp != null) {
                    if (myApp.getDetailUrl() == null) {
                        myApp.setStatus(App.Status.OUTDATED);
                        myApp.setDetailUrl(app.getDetailUrl());
                        dbh.updateApp(myApp);
                    }
                }
                // The installed apps held for this run get the page too: the download service
                // takes the app's id from it.
                for (int j = 0; appsInstaladas != null && j < appsInstaladas.size(); j++) {
                    // Matching ignores case and skips entries without a package name. Only
                    // installed apps that still lack a page get one.
                    App installed = appsInstaladas.get(j);
                    if (installed.getDetailUrl() == null && app.getPackagename() != null && app.getPackagename().equalsIgnoreCase(installed.getPackagename())) {
                        installed.setDetailUrl(app.getDetailUrl());
                    }
                }

                // Guardamos o eliminamos la actualización según la versión instalada
                if(saveUpdate(app, appsInstaladas, context)){
                    bThereAre = true;
                }
                // Guardamos las apps completas que hemos recibido del servidor en un array
                appsCompletas.add(app);
            }

            // Obtenemos las actualizaciones de nuestra base de datos y las comprobamos con las nuevas que hemos
            // recibido
            ArrayList<Update> myUpdatesApps = dbh.getUpdates();
            // A stored update whose package is missing from the reply is deleted. The others are
            // renamed to package + versionCode + ".apk". For example, package "a.b" with version
            // code "120" becomes "a.b120.apk".
            for(Update update : myUpdatesApps) {
                boolean bThere = false;
                for(App app : appsCompletas) {
                    if(update.getPackageName()!=null) {
                        if(update.getPackageName().equalsIgnoreCase(app.getPackagename())) {
                            String nameFile = app.getPackagename()+app.getVersionCode()+".apk";
                            if(update.getFileName()==null || !update.getFileName().equalsIgnoreCase(nameFile)) {
                                update.setFileName(nameFile);
                            }
                            bThere = true;
                            break;
                        }
                    }

                }
                if(!bThere) {
                    // Esta actualización pendiente no es válida y debemos eliminarla de la base de datos
                    dbh.deleteUpdate(update.getPackageName());
                }else {
                    dbh.updateUpdate(update);
                }
            }

            dbh.close();
            // The app is in the background here. With automatic updating or downloading on, only
            // background runs act: outside beta mode, every entry from the reply goes to the
            // download service, not only the ones saveUpdate stored. In beta mode only the app's
            // own update is considered.
            if(!UptodownApp.isInForeground()) {
                if (SettingsPreferences.Companion.isAutoUpdate(context) || SettingsPreferences.Companion.isDownloadUpdatesAuto(context)) {
                    if (bBackground) {
                        // Si son actualizaciones automáticas descargamos las actualizaciones en segundo plano
                        if(!SettingsPreferences.Companion.isBetaMode(context)) {
                            startDownloadService(context, appsCompletas);
                        }else{
                            updateSelfIfDue(context, appsCompletas);
                        }
                    }
                } else {
                    if (bThereAre) {
                        // Las actualizaciones no son automáticas por lo que generamos la notificación
                        boolean forceUpdate = false;
                        NotificationHelper.showUpdatesNotification(context, forceUpdate);
                    }
                    if(SettingsPreferences.Companion.isBetaMode(context)) {
                        // Comprobamos si podemos actualizarnos automáticamente
                        updateSelfIfDue(context, appsCompletas);
                    }
                }
            }else {
                // In the foreground nothing is downloaded, and a notification appears only if new
                // updates were stored.
                if(bThereAre) {
                    // Las actualizaciones no son automáticas por lo que generamos la notificación
                    boolean forceUpdate = false;
                    NotificationHelper.showUpdatesNotification(context, forceUpdate);
                }
            }

        }else {
            // Si no recibimos actualizaciones debemos eliminarlas de la base de datos
            if(useMd5) {
                DatabaseHelper dbh = DatabaseHelper.getInstance(context);
                dbh.open();
                dbh.deleteAllUpdates();
                dbh.close();
                // Eliminamos la notificación por si ya no hay actualizaciones pendientes
                NotificationHelper.cancelNotification(context, NotificationHelper.ID_DOWNLOADS);
            }

        }
    }


    /**
     * Does nothing while DownloadUpdatesService is already running, so a run during a download
     * does not queue a second one.
     */
    private void startDownloadService(Context context, ArrayList<App> arrayAUpdate) {
        if(!DownloadUpdatesService.isRunning()) {
            Intent intent = new Intent(context, DownloadUpdatesService.class);
            intent.putParcelableArrayListExtra("AppsToUpdate", arrayAUpdate);
            intent.putExtra("background", 1);
            context.startService(intent);
        }
    }

    /**
     * Same as startDownloadService, but it also sets descargarPor3G to true.
     */
    private void startDownloadServiceOver3G(Context context, ArrayList<App> arrayAUpdate) {
        if(!DownloadUpdatesService.isRunning()) {
            Intent intent = new Intent(context, DownloadUpdatesService.class);
            intent.putParcelableArrayListExtra("AppsToUpdate", arrayAUpdate);
            intent.putExtra("descargarPor3G", true);
            intent.putExtra("background", 1);
            context.startService(intent);
        }
    }

    /**
     * Picks out the entry for this app's own package, comparing names without case. If the stored
     * date limit, in Unix seconds, is strictly earlier than the current time, that entry goes to
     * the download service. For example, with a limit of 1000, a current time of 1001 starts the
     * download and 1000 does not.
     */
    private void updateSelfIfDue(Context context, ArrayList<App> appsToUpdate) {
        ArrayList<App> selfApp = new ArrayList<>();
        for(int i = 0; i<appsToUpdate.size(); i++) {
            if(context.getPackageName().equalsIgnoreCase(appsToUpdate.get(i).getPackagename())) {
                selfApp.add(appsToUpdate.get(i));
                break;
            }
        }

        if(selfApp.size()==1) {
            String dateLimit = SettingsPreferences.Companion.getDateLimit(context);
            if (dateLimit != null) {
                long currentSecondsUnix = System.currentTimeMillis() / 1000L;
                if (currentSecondsUnix > Long.parseLong(dateLimit)) {
                    // Ya se ha cumplido la fecha que nos indica cuando nos podemos actualizar automáticamente
                    startDownloadServiceOver3G(context, selfApp);

                } // Fin fecha límite
            }
        } // Fin appsToUpdate
    }

    /**
     * Compares version codes as longs. For example, with 100 installed and 120 received, a new row
     * is inserted when none is stored. A stored 110 is raised to 120. A stored 120 is left alone
     * and false is returned. An excluded app, or an installed version that is not older, has its
     * pending update deleted. A package that is not installed changes nothing.
     */
    private boolean saveUpdate(App updateApp, ArrayList<App> appsInstaladas, Context context) {
        boolean isInstalledUpdate = false;
        DatabaseHelper dbh = null;
        try {
            dbh = DatabaseHelper.getInstance(context);
            dbh.open();
            for(App app : appsInstaladas) {
                if(app.getPackagename()!=null && app.getPackagename().equalsIgnoreCase(updateApp.getPackagename())) {
                    // Comprobamos si la versión instalada es anterior a la actualización recibida
                    // An app the user excluded is treated as up to date.
                    if(app.getExclude()==0 && Long.parseLong(app.getVersionCode())<Long.parseLong(updateApp.getVersionCode())) {
                        // Obtenemos la actualización guardada
                        Update update = dbh.getUpdate(updateApp.getPackagename());
                        if(update==null || update.getVersionCode()==null || update.getPackageName()==null) {
                            // Guardamos la actualización en nuestra base de datos
                            dbh.insertUpdate(new Update(updateApp.getPackagename(), updateApp.getVersionCode(), updateApp.getVersionName(), updateApp.getSize()));
                            isInstalledUpdate = true;
                        }else {
                            // Si el versioncode de la actualización que hemos recibido del servidor es superior al
                            // versioncode de la actualización guardada tenemos que actualizar la base de datos
                            if(Long.parseLong(update.getVersionCode())<Long.parseLong(updateApp.getVersionCode())) {
                                dbh.updateUpdate(new Update(updateApp.getPackagename(), updateApp.getVersionCode(), updateApp.getVersionName(), updateApp.getSize()));
                                isInstalledUpdate = true;
                            }

                        }
                    }else {
                        // Eliminamos la actualización pendiente de nuestra base de datos
                        dbh.deleteUpdate(updateApp.getPackagename());
                    }

                    // Only the first installed app with the same package name, ignoring case, is
                    // checked.
                    break;
                }

            }
            dbh.close();
        }catch (Exception e) {
            // A version code that fails to parse ends the check here. The database is closed if it
            // is still open, and the value reached so far is returned.
            e.getMessage();
            if(dbh!=null) {
                if(dbh.isOpen())
                    dbh.close();
            }
        }

        return isInstalledUpdate;
    }


}
