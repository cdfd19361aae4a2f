/*
 * Carries the state of one download: source url, target file name, package and version code, plus
 * progress, downloaded byte count and an error code. It has only getters and setters. Parcelling
 * goes through ModelParcel, which writes the fields in name order, so a Download can travel in an
 * intent without parcel code of its own.
 */
package com.syleria.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file downloaded, or being downloaded, by DownloadApkService.
 */
public class Download implements Parcelable {
    private String fileName;
    private String packageName;
    private String url;
    /**
     * An int holds sizes up to 2,147,483,647 bytes; the same range applies to downloadedBytes.
     */
    private int size;
    private String versionCode;
    private int progress;
    private int downloadedBytes;
    private int error;

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public String getVersionCode() { return versionCode; }
    public void setVersionCode(String versionCode) { this.versionCode = versionCode; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public int getDownloadedBytes() { return downloadedBytes; }
    public void setDownloadedBytes(int downloadedBytes) { this.downloadedBytes = downloadedBytes; }
    public int getError() { return error; }
    public void setError(int error) { this.error = error; }

    /**
     * Rebuilt by reflection, which relies on the implicit no-argument constructor of this class.
     */
    public static final Creator<Download> CREATOR = ModelParcel.creator(Download.class);

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { ModelParcel.write(dest, this); }
}
