/*
 * Keeps one helper per application context and a single writable connection, fetched when the
 * first open() arrives and released when the last matching close() brings the count back to zero.
 * Every read and write method is synchronized on the helper and uses that connection, so callers
 * must hold an open() around their calls; otherwise db is null. Rows map to App, Update and
 * Download field by field, and the app status is stored as its enum name. Whole-row writes replace
 * by primary key, while the update methods change only rows that already exist.
 */
package com.syleria.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syleria.models.App;
import com.syleria.models.Download;
import com.syleria.models.NpgStableVersion;
import com.syleria.models.Update;

import java.util.ArrayList;

/**
 * The app's SQLite database: the installed apps it knows, their pending updates, the downloaded
 * files, failed silent installs and the NPG stable versions. open() and close() are counted, so
 * several threads can use the shared connection.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "syleria.db";
    private static final int DB_VERSION = 1;
    /**
     * The shared helper; getInstance replaces it when a different application context asks for it.
     */
    private static DatabaseHelper instance;

    private final Context appContext;
    private SQLiteDatabase db;
    /**
     * Counts open() calls not yet matched by close(); the connection is fetched on the step from 0
     * to 1 and released on the step back.
     */
    private int openCount;

    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context is normally one object for the whole process, so this usually
        // builds once; a new helper starts at count 0 with no connection.
        if (instance == null || instance.appContext != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        // Nothing is opened here: the file is created, and onCreate run, only at the first
        // getWritableDatabase in open.
        super(context, DB_NAME, null, DB_VERSION);
        appContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per package, keyed by package name; version codes are kept as text.
        db.execSQL("CREATE TABLE apps (packagename TEXT PRIMARY KEY, name TEXT, versionCode TEXT, versionName TEXT,"
                + " md5signature TEXT, systemApp INTEGER, exclude INTEGER DEFAULT 0, ignoreUpdates INTEGER DEFAULT 0,"
                + " status TEXT, detailUrl TEXT, updateVersion TEXT, updateSize INTEGER DEFAULT 0, updateFile TEXT)");
        db.execSQL("CREATE TABLE updates (packagename TEXT PRIMARY KEY, versionCode TEXT, versionName TEXT, size INTEGER,"
                + " fileName TEXT, downloading INTEGER DEFAULT 0, progress INTEGER DEFAULT 0, ignoreVersion INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE downloads (fileName TEXT PRIMARY KEY, packagename TEXT, url TEXT, size INTEGER,"
                + " versionCode TEXT, progress INTEGER DEFAULT 0, downloadedBytes INTEGER DEFAULT 0, error INTEGER DEFAULT 0,"
                + " checked INTEGER DEFAULT 0)");
        // One failure counter per file path.
        db.execSQL("CREATE TABLE install_fails (path TEXT PRIMARY KEY, count INTEGER)");
        // With no primary key, each insert adds a row; only deleteNpgStableVersions removes them.
        db.execSQL("CREATE TABLE npg_stable_versions (deviceId INTEGER, packagename TEXT, versionCode TEXT, versionName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void open() {
        // Post-increment: only the call that finds the count at 0 opens the connection; for
        // example, three opens then two closes leave it open.
        if (openCount++ == 0) {
            db = getWritableDatabase();
        }
    }

    public synchronized void close() {
        // The count never drops below zero, so an extra close is ignored, and the connection
        // closes only when the last user leaves.
        if (openCount > 0 && --openCount == 0) {
            super.close();
            db = null;
        }
    }

    public synchronized boolean isOpen() {
        // Reflects the counter, not SQLite's own connection state.
        return openCount > 0;
    }

    // Installed apps

    public synchronized App getApp(String packagename) {
        // Selection arguments may not be null, so String.valueOf turns a null name into the text
        // "null", which matches only a package stored under that name.
        try (Cursor c = db.query("apps", null, "packagename = ?", new String[]{String.valueOf(packagename)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            App app = new App();
            app.setPackagename(c.getString(c.getColumnIndexOrThrow("packagename")));
            app.setName(c.getString(c.getColumnIndexOrThrow("name")));
            app.setVersionCode(c.getString(c.getColumnIndexOrThrow("versionCode")));
            app.setVersionName(c.getString(c.getColumnIndexOrThrow("versionName")));
            app.setMd5signature(c.getString(c.getColumnIndexOrThrow("md5signature")));
            // updateApp stores 1 or 0; any other value reads as false.
            app.setSystemApp(c.getInt(c.getColumnIndexOrThrow("systemApp")) == 1);
            app.setExclude(c.getInt(c.getColumnIndexOrThrow("exclude")));
            app.setIgnoreUpdates(c.getInt(c.getColumnIndexOrThrow("ignoreUpdates")));
            String status = c.getString(c.getColumnIndexOrThrow("status"));
            // A null status reads as UPDATED; any other stored text must be an App.Status name, as
            // updateApp writes it, or valueOf throws.
            app.setStatus(status == null ? App.Status.UPDATED : App.Status.valueOf(status));
            app.setDetailUrl(c.getString(c.getColumnIndexOrThrow("detailUrl")));
            app.setUpdateVersion(c.getString(c.getColumnIndexOrThrow("updateVersion")));
            app.setUpdateSize(c.getLong(c.getColumnIndexOrThrow("updateSize")));
            app.setUpdateFile(c.getString(c.getColumnIndexOrThrow("updateFile")));
            return app;
        }
    }

    /**
     * Stores the app, replacing what was kept about it.
     */
    public synchronized void updateApp(App app) {
        ContentValues values = new ContentValues();
        values.put("packagename", app.getPackagename());
        values.put("name", app.getName());
        values.put("versionCode", app.getVersionCode());
        values.put("versionName", app.getVersionName());
        values.put("md5signature", app.getMd5signature());
        values.put("systemApp", app.isSystemApp() ? 1 : 0);
        values.put("exclude", app.getExclude());
        values.put("ignoreUpdates", app.getIgnoreUpdates());
        values.put("status", app.getStatus() == null ? null : app.getStatus().name());
        values.put("detailUrl", app.getDetailUrl());
        values.put("updateVersion", app.getUpdateVersion());
        values.put("updateSize", app.getUpdateSize());
        values.put("updateFile", app.getUpdateFile());
        // CONFLICT_REPLACE deletes the package's old row and inserts this one, so every column
        // comes from this object and nothing stored earlier is kept.
        db.insertWithOnConflict("apps", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Updates

    public synchronized Update getUpdate(String packagename) {
        try (Cursor c = db.query("updates", null, "packagename = ?", new String[]{String.valueOf(packagename)}, null, null, null)) {
            // readUpdate needs the cursor to be on a row.
            return c.moveToFirst() ? readUpdate(c) : null;
        }
    }

    public synchronized ArrayList<Update> getUpdates() {
        ArrayList<Update> updates = new ArrayList<>();
        // Ordered by package name.
        try (Cursor c = db.query("updates", null, null, null, null, null, "packagename")) {
            while (c.moveToNext()) {
                updates.add(readUpdate(c));
            }
        }
        return updates;
    }

    private static Update readUpdate(Cursor c) {
        // The constructor takes the four identifying columns; the download state is set
        // afterwards.
        Update update = new Update(c.getString(c.getColumnIndexOrThrow("packagename")),
                c.getString(c.getColumnIndexOrThrow("versionCode")),
                c.getString(c.getColumnIndexOrThrow("versionName")),
                c.getLong(c.getColumnIndexOrThrow("size")));
        update.setFileName(c.getString(c.getColumnIndexOrThrow("fileName")));
        update.setDownloading(c.getInt(c.getColumnIndexOrThrow("downloading")));
        update.setProgress(c.getInt(c.getColumnIndexOrThrow("progress")));
        update.setIgnoreVersion(c.getInt(c.getColumnIndexOrThrow("ignoreVersion")));
        return update;
    }

    private static ContentValues updateValues(Update update) {
        ContentValues values = new ContentValues();
        values.put("packagename", update.getPackageName());
        values.put("versionCode", update.getVersionCode());
        values.put("versionName", update.getVersionName());
        values.put("size", update.getSize());
        values.put("fileName", update.getFileName());
        values.put("downloading", update.getDownloading());
        values.put("progress", update.getProgress());
        values.put("ignoreVersion", update.getIgnoreVersion());
        return values;
    }

    public synchronized void insertUpdate(Update update) {
        // Replaces any row of the same package; updateUpdate instead changes only an existing row
        // and returns how many it changed, 0 or 1.
        db.insertWithOnConflict("updates", null, updateValues(update), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized int updateUpdate(Update update) {
        return db.update("updates", updateValues(update), "packagename = ?", new String[]{String.valueOf(update.getPackageName())});
    }

    public synchronized void deleteUpdate(String packagename) {
        db.delete("updates", "packagename = ?", new String[]{String.valueOf(packagename)});
    }

    public synchronized void deleteAllUpdates() {
        db.delete("updates", null, null);
    }

    // Downloads

    /**
     * The download of a file name, or the latest one of a package name.
     */
    public synchronized Download getDownload(String fileOrPackageName) {
        String[] args = {String.valueOf(fileOrPackageName), String.valueOf(fileOrPackageName)};
        // The same argument is matched against both columns, newest rowid first with limit 1, so
        // when several rows share the package name, the one inserted last wins. A replaced row
        // gets a new rowid, so re-inserting a download makes it the newest.
        try (Cursor c = db.query("downloads", null, "fileName = ? OR packagename = ?", args, null, null, "rowid DESC", "1")) {
            if (!c.moveToFirst()) {
                return null;
            }
            Download download = new Download();
            download.setFileName(c.getString(c.getColumnIndexOrThrow("fileName")));
            download.setPackageName(c.getString(c.getColumnIndexOrThrow("packagename")));
            download.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
            download.setSize(c.getInt(c.getColumnIndexOrThrow("size")));
            download.setVersionCode(c.getString(c.getColumnIndexOrThrow("versionCode")));
            download.setProgress(c.getInt(c.getColumnIndexOrThrow("progress")));
            download.setDownloadedBytes(c.getInt(c.getColumnIndexOrThrow("downloadedBytes")));
            download.setError(c.getInt(c.getColumnIndexOrThrow("error")));
            return download;
        }
    }

    private static ContentValues downloadValues(Download download) {
        ContentValues values = new ContentValues();
        values.put("fileName", download.getFileName());
        values.put("packagename", download.getPackageName());
        values.put("url", download.getUrl());
        values.put("size", download.getSize());
        values.put("versionCode", download.getVersionCode());
        values.put("progress", download.getProgress());
        values.put("downloadedBytes", download.getDownloadedBytes());
        values.put("error", download.getError());
        return values;
    }

    public synchronized void insertDownload(Download download) {
        db.insertWithOnConflict("downloads", null, downloadValues(download), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the number of rows changed, 0 when the file had no row yet.
     */
    public synchronized int updateDownload(Download download) {
        return db.update("downloads", downloadValues(download), "fileName = ?", new String[]{String.valueOf(download.getFileName())});
    }

    public synchronized void deleteDownload(String fileName) {
        db.delete("downloads", "fileName = ?", new String[]{String.valueOf(fileName)});
    }

    public synchronized void deleteDownloads() {
        db.delete("downloads", null, null);
    }

    public synchronized void setDownloadsChecked() {
        ContentValues values = new ContentValues();
        values.put("checked", 1);
        // There is no selection, so every stored download is marked at once.
        db.update("downloads", values, null, null);
    }

    // Failed silent installs

    public synchronized int getInstallFailCount(String path) {
        try (Cursor c = db.query("install_fails", new String[]{"count"}, "path = ?", new String[]{String.valueOf(path)}, null, null, null)) {
            // A path with no row counts as 0 failures.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized void insertInstallFailCount(String path, int count) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("count", count);
        // Sets the count for the path, adding the row if it is missing and replacing it otherwise.
        db.insertWithOnConflict("install_fails", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void updateInstallFailCount(String path, int count) {
        ContentValues values = new ContentValues();
        values.put("count", count);
        // Changes only an existing row; for a path with no row nothing is written, so the first
        // count must go through insertInstallFailCount.
        db.update("install_fails", values, "path = ?", new String[]{String.valueOf(path)});
    }

    // NPG stable versions

    public synchronized void deleteNpgStableVersions() {
        // Removes every stable-version row, for all devices.
        db.delete("npg_stable_versions", null, null);
    }

    public synchronized void insertNpgStableVersion(int deviceId, NpgStableVersion version) {
        ContentValues values = new ContentValues();
        values.put("deviceId", deviceId);
        values.put("packagename", version.getPackagename());
        values.put("versionCode", version.getVersionCode());
        values.put("versionName", version.getVersionName());
        db.insert("npg_stable_versions", null, values);
    }
}
