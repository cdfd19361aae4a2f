package com.syleria.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.syleria.util.FileHashUtils;

import java.io.IOException;

/**
 * An app installed on the device, with what the app keeps about it (exclusion, update state).
 */
public class App implements Parcelable {
    /**
     * Lists group apps in this order.
     */
    public enum Status { OUTDATED, UPDATED }

    private String name;
    private String packagename;
    private String versionName;
    private String versionCode;
    private String md5signature;
    private String sourceDir;
    private String hash;
    private String sha256;
    private String virusTotal;
    private long size;
    private String detailUrl;
    private boolean systemApp;
    private int exclude;
    private int ignoreUpdates;
    private Status status = Status.UPDATED;
    private String updateVersion;
    private long updateSize;
    private String updateFile;
    private Positive positive;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPackagename() { return packagename; }
    public void setPackagename(String packagename) { this.packagename = packagename; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public String getVersionCode() { return versionCode; }
    public void setVersionCode(String versionCode) { this.versionCode = versionCode; }
    public String getMd5signature() { return md5signature; }
    public void setMd5signature(String md5signature) { this.md5signature = md5signature; }

    /**
     * The installed APK file, whose hashes are computed when first asked for.
     */
    public void setSourceDir(String sourceDir) { this.sourceDir = sourceDir; }

    /**
     * The MD5 of the installed APK file.
     */
    public String getHash() {
        if (hash == null) hash = fileHash("MD5");
        return hash;
    }

    public String getSha256() {
        if (sha256 == null) sha256 = fileHash("SHA-256");
        return sha256;
    }

    private String fileHash(String algorithm) {
        try {
            return sourceDir == null ? null : FileHashUtils.hash(sourceDir, algorithm);
        } catch (IOException e) {
            return null;
        }
    }

    public void setVirusTotal(String virusTotal) { this.virusTotal = virusTotal; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }

    /**
     * The app's page on the server, whose last segment is the server's id of the app.
     */
    public String getDetailUrl() { return detailUrl; }
    public void setDetailUrl(String detailUrl) { this.detailUrl = detailUrl; }

    public int getAppId() {
        if (detailUrl != null) {
            String id = detailUrl.substring(detailUrl.lastIndexOf('/') + 1);
            if (id.matches("\\d+")) {
                return Integer.parseInt(id);
            }
        }
        return 0;
    }

    public boolean isSystemApp() { return systemApp; }
    public void setSystemApp(boolean systemApp) { this.systemApp = systemApp; }
    public int getExclude() { return exclude; }
    public void setExclude(int exclude) { this.exclude = exclude; }
    public int getIgnoreUpdates() { return ignoreUpdates; }
    public void setIgnoreUpdates(int ignoreUpdates) { this.ignoreUpdates = ignoreUpdates; }

    /**
     * The name under which the server lists apps whose updates are to be ignored.
     */
    public String getIgnoreId() { return packagename; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public String getUpdateVersion() { return updateVersion; }
    public void setUpdateVersion(String updateVersion) { this.updateVersion = updateVersion; }
    public long getUpdateSize() { return updateSize; }
    public void setUpdateSize(long updateSize) { this.updateSize = updateSize; }
    public String getUpdateFile() { return updateFile; }
    public void setUpdateFile(String updateFile) { this.updateFile = updateFile; }
    public Positive getPositive() { return positive; }
    public void setPositive(Positive positive) { this.positive = positive; }

    /**
     * System apps can't be installed over silently: the system installer has to be used.
     */
    public boolean requiresManualInstall() { return systemApp; }

    public static final Creator<App> CREATOR = ModelParcel.creator(App.class);

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { ModelParcel.write(dest, this); }
}
