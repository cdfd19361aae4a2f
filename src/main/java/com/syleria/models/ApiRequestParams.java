package com.syleria.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.syleria.activities.SettingsPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The device data sent with each update check: the device's id on the server, its model and
 * language, and the server configuration it last received.
 */
public class ApiRequestParams {
    private static final String PREFS = "ApiRequestParams";

    private String idDevice;
    private String configId;
    private String configDate;
    private String fileHash;
    private final DeviceInfo deviceInfo = new DeviceInfo();

    public void load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        idDevice = prefs.getString("id_device", null);
        if (idDevice == null) {
            idDevice = UUID.randomUUID().toString();
            prefs.edit().putString("id_device", idDevice).apply();
        }
        fileHash = prefs.getString("file_hash", null);
        configId = SettingsPreferences.Companion.getApiConfigId(context);
        configDate = SettingsPreferences.Companion.getApiConfigDate(context);
        deviceInfo.loadFullInfo(context);
    }

    public String getIdDevice() { return idDevice; }
    public void setConfigId(String configId) { this.configId = configId; }
    public void setConfigDate(String configDate) { this.configDate = configDate; }

    /**
     * Once the server knows the device by its id, the file hash is no longer sent.
     */
    public void removeFileHash(Context context) {
        fileHash = null;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("file_hash").apply();
    }

    public JSONObject toJSON() throws JSONException {
        return deviceInfo.toJSON().put("id_device", idDevice).put("config_id", configId)
                .put("config_date", configDate).put("file_hash", fileHash);
    }
}
