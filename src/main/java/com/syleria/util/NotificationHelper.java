/*
 * Builds and posts the app's system notifications on one channel, which is created the first time
 * a builder needs it. Each notification is posted under a fixed id, so a new one replaces the last
 * with the same id. The update notifications use the download id, so they replace the download
 * notification and it replaces them. buildDownloadNotification only fills a builder and the caller
 * posts it. The other show methods build, attach a tap action and post in one call.
 */
package com.syleria.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.syleria.R;
import com.syleria.UptodownApp;
import com.syleria.models.Download;
import com.syleria.tv.ui.activity.TvMainActivity;
import com.syleria.tv.ui.activity.TvMyDownloadsActivity;
import com.syleria.tv.ui.activity.TvUpdatesActivity;

/**
 * The app's notifications. The downloads and the updates share the id 258.
 */
public class NotificationHelper {
    /**
     * Channel id, registered on API 26 and later by channel().
     */
    private static final String CHANNEL = "syleria";
    public static final int ID_DOWNLOADS = 258;
    private static final int ID_INSTALLED = 259;
    private static final int ID_SELF_UPDATE = 260;
    private static final int ID_PUSH = 261;

    /** Downloads still in progress when the download notification was last built. */
    public static int activeCount;

    /**
     * The download notification: ongoing with its progress while files download, otherwise the
     * downloads screen's entry.
     */
    public static NotificationCompat.Builder buildDownloadNotification(NotificationCompat.Builder builder, boolean ongoing, Context context) {
        // A caller can pass back the builder from an earlier call to refresh the same
        // notification; null starts a new one.
        if (builder == null) {
            builder = new NotificationCompat.Builder(context, channel(context)).setSmallIcon(R.drawable.ic_launcher);
        }
        // Recounted on each build. A download counts when its file is in the download folder, it
        // has a database row, it has no error and its progress is below 100.
        activeCount = 0;
        int progress = 0;
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        db.open();
        for (java.io.File file : Utils.getDownloadedFiles(context)) {
            Download download = db.getDownload(file.getName());
            if (download != null && download.getError() == 0 && download.getProgress() < 100) {
                activeCount++;
                // The bar shows the last counted download, and the files come sorted by name. For
                // a.apk at 40% and b.apk at 70%, activeCount is 2 and the bar shows 70.
                progress = download.getProgress();
            }
        }
        db.close();
        Intent intent = new Intent(context, TvMyDownloadsActivity.class);
        // A maximum of 0 removes the progress bar once nothing is downloading.
        builder.setContentTitle(context.getString(R.string.downloads_title))
                .setContentText(context.getString(ongoing ? R.string.notification_downloading : R.string.descarga_completada))
                .setOngoing(ongoing)
                .setProgress(ongoing ? 100 : 0, progress, false)
                .setContentIntent(pendingActivity(context, intent));
        return builder;
    }

    /**
     * No system notification is needed while the user is in the app.
     */
    public static boolean isHidden() {
        return UptodownApp.isInForeground();
    }

    public static void showUpdatesNotification(Context context, boolean force) {
        int count = Utils.getNumUpdatesAvailable(context);
        // force posts the notification even with no updates, titled with "(0)". Three pending
        // updates give a title ending in "(3)".
        if (count > 0 || force) {
            Intent intent = new Intent(context, TvUpdatesActivity.class).putExtra("updates", true);
            notify(context, ID_DOWNLOADS, builder(context, context.getString(R.string.updates) + " (" + count + ")",
                    context.getString(R.string.dialog_updates_available)).setContentIntent(pendingActivity(context, intent)));
        }
    }

    public static void showUpdatesDownloadedNotification(Context context, boolean anyUpdated) {
        if (anyUpdated) {
            Intent intent = new Intent(context, TvUpdatesActivity.class).putExtra("updates", true);
            notify(context, ID_DOWNLOADS, builder(context, context.getString(R.string.updates),
                    context.getString(R.string.notification_updates_downloaded)).setContentIntent(pendingActivity(context, intent)));
        }
    }

    /**
     * A tap installs the downloaded new version of this app.
     */
    public static void showSelfUpdateNotification(Context context, String title, String message, Uri apkUri) {
        // The read-URI grant lets the system installer open a content URI. NEW_TASK is needed to
        // start it from outside an activity.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(apkUri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        notify(context, ID_SELF_UPDATE, builder(context, title, message).setContentIntent(pendingActivity(context, intent)));
    }

    /**
     * A tap opens the installed app.
     */
    public static void showInstalledNotification(Context context, String appName, Drawable icon, String packagename) {
        NotificationCompat.Builder builder = builder(context, appName, context.getString(R.string.xapk_installation_success));
        // A drawable with no intrinsic size, such as a colour, reports -1, which createBitmap
        // rejects. Such icons are left out.
        if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            icon.draw(new Canvas(bitmap));
            builder.setLargeIcon(bitmap);
        }
        // Null when the package has no launcher activity. The notification then has no tap action
        // and only auto-cancel applies.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packagename);
        if (launch != null) {
            builder.setContentIntent(pendingActivity(context, launch));
        }
        notify(context, ID_INSTALLED, builder);
    }

    /**
     * A pushed message: a tap opens its URL, or the app when it has none.
     */
    public static void showPushNotification(Context context, String title, String message, String url, Bitmap icon) {
        Intent intent = url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : new Intent(context, TvMainActivity.class);
        NotificationCompat.Builder builder = builder(context, title, message).setLargeIcon(icon)
                .setContentIntent(pendingActivity(context, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        // Without a URL the app opens. NEW_TASK is added to both intents.
        notify(context, ID_PUSH, builder);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    private static NotificationCompat.Builder builder(Context context, String title, String text) {
        // Auto-cancel removes the notification when it is tapped.
        return new NotificationCompat.Builder(context, channel(context)).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title).setContentText(text).setAutoCancel(true);
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Posting again with the same id replaces the notification shown under it.
            manager.notify(id, builder.build());
        }
    }

    private static PendingIntent pendingActivity(Context context, Intent intent) {
        // Every notification uses request code 0. Intents that compare equal apart from their
        // extras therefore share one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras.
        // FLAG_IMMUTABLE is required when targeting API 31 or later.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String channel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only if it is missing, so repeated calls keep its settings.
            // Below API 26 the id is ignored.
            if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return CHANNEL;
    }
}
