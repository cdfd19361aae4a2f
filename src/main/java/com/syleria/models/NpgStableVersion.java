package com.syleria.models;

import org.json.JSONObject;

/**
 * The version of an app that is known to run well on a supported NPG device.
 */
public class NpgStableVersion {
    private String packagename;
    private String versionCode;
    private String versionName;

    public void loadFromJson(JSONObject json) {
        packagename = json.optString("packagename", null);
        versionCode = json.optString("versioncode", null);
        versionName = json.optString("version", null);
    }

    public String getPackagename() { return packagename; }
    public String getVersionCode() { return versionCode; }
    public String getVersionName() { return versionName; }
}
