/*
 * Collects the device's build identifiers, SDK level and default-locale language, and serializes
 * them as the base JSON object. ApiRequestParams then adds its own keys to that object.
 */
package com.syleria.models;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * This device as the server sees it.
 */
public class DeviceInfo {
    private String manufacturer;
    private String brand;
    private String model;
    private String hardware;
    /**
     * Stays 0, and the strings stay null, until loadFullInfo runs. toJSON leaves out null strings,
     * because JSONObject.put with a null value removes the key.
     */
    private int sdk;
    private String language;

    public void loadFullInfo(Context context) {
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        model = Build.MODEL;
        hardware = Build.HARDWARE;
        sdk = Build.VERSION.SDK_INT;
        // The language code only, such as en, with no country.
        language = Locale.getDefault().getLanguage();
    }

    public String getManufacturer() { return manufacturer; }
    public String getBrand() { return brand; }
    public String getModel() { return model; }
    public String getHardware() { return hardware; }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("manufacturer", manufacturer).put("brand", brand)
                .put("model", model).put("hardware", hardware).put("sdk", sdk).put("lang", language);
    }
}
