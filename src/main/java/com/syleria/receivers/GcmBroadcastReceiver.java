/*
 * Turns the extras of an incoming push message into two kinds of work: a notification and a
 * background data or tracking task. The notification uses a title, a message, a link and an icon,
 * and the title falls back to the app name. It is started only when a title, message or link key
 * is present and the user's settings allow notifications. The four action values are read as
 * integers through intExtra, and DeleteDataTask starts when at least one of them equals 1. The
 * result code is set to OK after processing, unless an exception is thrown first.
 */
package com.syleria.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.syleria.activities.SettingsPreferences;
import com.syleria.tasks.DeleteDataTask;
import com.syleria.tasks.NotificationTask;
import com.syleria.lite.R;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Procesamos la notificación recibida
            if(intent!=null) {
                Bundle extras = intent.getExtras();
                if(extras!=null) {
                    String titulo = context.getResources().getString(R.string.app_name);
                    boolean rellenar = false;
                    // Only these three keys set rellenar, so a message that carries just an icon
                    // link creates no notification.
                    if(extras.containsKey("gcm_titulo")) {
                        rellenar = true;
                        titulo = intent.getStringExtra("gcm_titulo");
                    }
                    String msg="";
                    if(extras.containsKey("gcm_msg")) {
                        rellenar = true;
                        msg = intent.getStringExtra("gcm_msg");
                    }
                    String url = null;
                    if(extras.containsKey("gcm_url")) {
                        rellenar = true;
                        url = intent.getStringExtra("gcm_url");
                    }
                    String urlIcon = null;
                    if(extras.containsKey("gcm_url_icon")) {
                        // The icon only decorates a notification that one of the other three keys
                        // has already caused.
                        urlIcon = intent.getStringExtra("gcm_url_icon");
                    }

                    // Si se ha recibido título, mensaje o url creamos la notificación
                    if(rellenar) {
                        if(SettingsPreferences.Companion.isReceiveNotifications(context)) {
                            new NotificationTask(context, titulo, msg, url, urlIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }

                    // Además, por si queremos realizar alguna acción sin tener que mostrar ninguna notificación, pasaremos estos parámetros:
                    // Borrar los datos de actualización
                    int eliminarUpdates = 0;
                    if(extras.containsKey("gcm_delete_updates")) {
                        // Push values arrive as strings; a value that is not a number keeps the
                        // action off.
                        eliminarUpdates = intExtra(extras, "gcm_delete_updates");
                    }

                    // Borrar los datos de descargas
                    int eliminarDownloads = 0;
                    if(extras.containsKey("gcm_delete_downloads")) {
                        eliminarDownloads = intExtra(extras, "gcm_delete_downloads");
                    }

                    // Borrar toda la base de datos
                    int eliminarDB = 0;
                    if(extras.containsKey("gcm_delete_database")) {
                        eliminarDB = intExtra(extras, "gcm_delete_database");
                    }

                    // Lanzar tracking
                    int tracking = 0;
                    if(extras.containsKey("gcm_tracking")) {
                        tracking = intExtra(extras, "gcm_tracking");
                    }

                    // Each flag counts only when it equals exactly 1. For example, a value of "2"
                    // parses to 2 and starts nothing on its own. All four values are still passed
                    // on, so the task receives each flag as it arrived.
                    if(eliminarUpdates==1 || eliminarDownloads==1 || eliminarDB==1 || tracking==1) {
                        new DeleteDataTask(context, eliminarUpdates, eliminarDownloads, eliminarDB, tracking).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
            // This is also reached when the intent or its extras are null, so an empty broadcast
            // still reports OK.
            setResultCode(Activity.RESULT_OK);
        }catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * String.valueOf turns an absent or null value into the text "null", which fails to parse and
     * gives 0. Both an Integer 1 and the string "1" give 1. A value with spaces, such as " 1",
     * also fails and gives 0.
     */
    private static int intExtra(Bundle extras, String key) {
        try {
            return Integer.parseInt(String.valueOf(extras.get(key)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
