package com.syleria.models;

import org.json.JSONObject;

/**
 * An app announced for release, which users can pre-register to be told when it comes out. Two
 * entries are the same app when their package names are.
 */
public class PreRegister {
    private String packageName;
    private String appName;
    private String iconUrl;
    private String date;

    public static PreRegister fromJSONObject(JSONObject json) {
        PreRegister preRegister = new PreRegister();
        preRegister.packageName = json.optString("packagename", null);
        preRegister.appName = json.optString("nombre", null);
        preRegister.iconUrl = json.optString("icono", null);
        preRegister.date = json.optString("fecha", null);
        return preRegister;
    }

    public String getPackageName() { return packageName; }
    public String getAppName() { return appName; }
    public String getIconUrl() { return iconUrl; }
    public String getDate() { return date; }

    @Override
    public boolean equals(Object other) {
        return other instanceof PreRegister && packageName != null && packageName.equals(((PreRegister) other).packageName);
    }

    @Override
    public int hashCode() { return packageName == null ? 0 : packageName.hashCode(); }
}
