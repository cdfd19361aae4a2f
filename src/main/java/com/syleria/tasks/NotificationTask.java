/*
 * Shows a push notification in two AsyncTask steps. doInBackground downloads the icon off the main
 * thread. onPostExecute then runs on the main thread and hands the result to NotificationHelper
 * with the title, message and target URL.
 */
package com.syleria.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.squareup.picasso.Picasso;
import com.syleria.util.NotificationHelper;

/**
 * Shows a pushed message as a notification, with the icon fetched from its URL.
 */
public class NotificationTask extends AsyncTask<Void, Void, Bitmap> {
    private final Context context;
    private final String title;
    private final String message;
    private final String url;
    private final String iconUrl;

    public NotificationTask(Context context, String title, String message, String url, String iconUrl) {
        // Keeps only the application context, so a running task does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.title = title;
        this.message = message;
        this.url = url;
        this.iconUrl = iconUrl;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        // Picasso's get() blocks until the image loads, which is why it runs here. With no icon
        // URL, or when loading fails, null is returned and the notification is still shown without
        // an image.
        if (iconUrl != null) {
            try {
                return Picasso.get().load(iconUrl).get();
            } catch (Exception e) {
                // Shown without the icon.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap icon) {
        NotificationHelper.showPushNotification(context, title, message, url, icon);
    }
}
