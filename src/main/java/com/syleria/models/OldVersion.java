/*
 * Holds one earlier release of an app as read from a server JSON object. fromJSONObject is the
 * only code that sets its fields, and the getters read them back unchanged. A plain new OldVersion
 * has every field null.
 */
package com.syleria.models;

import org.json.JSONObject;

/**
 * An earlier version of an app that the server still offers.
 */
public class OldVersion {
    private String versionName;
    private String versionCode;
    private String size;
    private String date;
    private String apkUrl;
    private String sha512;

    /**
     * Any key missing from the object leaves its field null, because optString is given null as
     * the fallback. Nothing is checked or converted, so size and date stay whatever text the
     * server sent.
     */
    public static OldVersion fromJSONObject(JSONObject json) {
        OldVersion oldVersion = new OldVersion();
        oldVersion.versionName = json.optString("version", null);
        oldVersion.versionCode = json.optString("versioncode", null);
        oldVersion.size = json.optString("tamano", null);
        oldVersion.date = json.optString("fecha", null);
        oldVersion.apkUrl = json.optString("url_apk", null);
        oldVersion.sha512 = json.optString("sha512", null);
        return oldVersion;
    }

    public String getVersionName() { return versionName; }
    public String getVersionCode() { return versionCode; }
    public String getSize() { return size; }
    public String getDate() { return date; }
    public String getApkUrl() { return apkUrl; }
    public String getSha512() { return sha512; }
}
