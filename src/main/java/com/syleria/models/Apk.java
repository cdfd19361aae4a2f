package com.syleria.models;

/**
 * A file to download: where from, for which package, under which name.
 */
public class Apk {
    private String packageName;
    private String url;
    private String fileName;

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
}
