/*
 * Captures the user's current settings in one JSON object at construction, and exchanges
 * configuration with the server on background threads. isSameAs compares two snapshots by their
 * JSON text, so a caller can take one snapshot before a change and one after. notifyChanged sends
 * the snapshot to the server. loadConfig fetches the server's configuration and stores its id and
 * date through SettingsPreferences. Both threads print and drop any exception, so neither method
 * reports a failure to its caller.
 */
package com.syleria.models;

import android.content.Context;

import com.syleria.activities.SettingsPreferences;
import com.syleria.util.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the settings the server keeps for this device, and their exchange with it.
 */
public class ConfigManager {
    /**
     * Filled once in the constructor and never changed, so a snapshot doesn't follow later changes
     * to the settings.
     */
    private final JSONObject settings = new JSONObject();

    public ConfigManager(Context context) {
        try {
            settings.put("language", SettingsPreferences.Companion.getLanguage(context))
                    .put("notifications", SettingsPreferences.Companion.isReceiveNotifications(context))
                    .put("notifications_frequency", SettingsPreferences.Companion.getNotificationFrequency(context))
                    .put("only_wifi", SettingsPreferences.Companion.isOnlyWifi(context))
                    .put("download_updates_auto", SettingsPreferences.Companion.isDownloadUpdatesAuto(context))
                    .put("delete_apk", SettingsPreferences.Companion.isDeleteApk(context))
                    .put("show_system_apps", SettingsPreferences.Companion.isShowSystemApps(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSameAs(ConfigManager other) {
        // Compares the serialized text, which depends on key order. Every snapshot puts its keys
        // in the same order, so equal settings give equal text. A null other never matches.
        return other != null && settings.toString().equals(other.settings.toString());
    }

    /**
     * Sends the settings to the server, off the main thread.
     */
    public void notifyChanged(Context context, ApiRequestParams params) {
        // Takes the application context so the thread keeps no reference to the caller's context,
        // such as an activity.
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                new ApiClient(appContext).sendConfig(params, settings);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Fetches the server's configuration for this device and keeps its id and date, which the
     * next requests send back.
     */
    public void loadConfig(Context context, ApiRequestParams params) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                ApiResponse response = new ApiClient(appContext).getConfig(params);
                // An error status or a null body leaves the stored configuration untouched.
                if (!response.isError() && response.getJson() != null) {
                    JSONObject data = new JSONObject(response.getJson()).optJSONObject("data");
                    if (data != null) {
                        // optString with a null fallback passes null for a missing key.
                        SettingsPreferences.Companion.setApiConfig(appContext,
                                data.optString("config_id", null), data.optString("config_date", null));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
