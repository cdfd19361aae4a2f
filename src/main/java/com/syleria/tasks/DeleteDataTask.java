package com.syleria.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.syleria.UptodownApp;
import com.syleria.util.DatabaseHelper;
import com.syleria.util.Utils;

import java.io.File;

/**
 * Carries out what a push asked for, each flag set to 1: delete the pending updates, the
 * downloads or the whole database, or run an update check.
 */
public class DeleteDataTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final int deleteUpdates;
    private final int deleteDownloads;
    private final int deleteDatabase;
    private final int tracking;

    public DeleteDataTask(Context context, int deleteUpdates, int deleteDownloads, int deleteDatabase, int tracking) {
        this.context = context.getApplicationContext();
        this.deleteUpdates = deleteUpdates;
        this.deleteDownloads = deleteDownloads;
        this.deleteDatabase = deleteDatabase;
        this.tracking = tracking;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        if (deleteUpdates == 1) {
            db.open();
            db.deleteAllUpdates();
            db.close();
            // The files of updates no longer pending go too.
            Utils.limpiarDirUpdates(context);
        }
        if (deleteDownloads == 1) {
            for (File file : Utils.getDownloadedFiles(context)) {
                file.delete();
            }
            db.open();
            db.deleteDownloads();
            db.close();
        }
        if (deleteDatabase == 1) {
            context.deleteDatabase(db.getDatabaseName());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (tracking == 1) {
            UptodownApp.startTracking();
        }
    }
}
