/*
 * Holds one reported update together with the progress of fetching it. It is created either empty
 * and filled by setters, or with its identity and size in one call. Each field has a setter, so
 * one instance can be updated in place as its download state changes.
 */
package com.syleria.models;

/**
 * A newer version of an installed app that the server reported, and the state of its download.
 */
public class Update {
    private String packageName;
    private String versionCode;
    private String versionName;
    private long size;
    private String fileName;
    /**
     * downloading and ignoreVersion are ints, not booleans, and nothing here limits their values.
     * What they mean is decided by the code that sets them.
     */
    private int downloading;
    /**
     * progress is stored as given, with no check that it stays inside any range.
     */
    private int progress;
    private int ignoreVersion;

    public Update() {
    }

    /**
     * The no-argument constructor leaves the strings null and the size 0. This one sets only
     * package, version code, version name and size, leaving fileName null and the three download
     * fields at 0.
     */
    public Update(String packageName, String versionCode, String versionName, long size) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.size = size;
    }

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getVersionCode() { return versionCode; }
    public void setVersionCode(String versionCode) { this.versionCode = versionCode; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public int getDownloading() { return downloading; }
    public void setDownloading(int downloading) { this.downloading = downloading; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public int getIgnoreVersion() { return ignoreVersion; }
    public void setIgnoreVersion(int ignoreVersion) { this.ignoreVersion = ignoreVersion; }
}
