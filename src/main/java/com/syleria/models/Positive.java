package com.syleria.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An installed file that the server's security check flagged, identified by its SHA-256.
 */
public class Positive implements Serializable {
    private String sha256;

    public static Positive fromJSONObject(JSONObject json) {
        Positive positive = new Positive();
        positive.sha256 = json.optString("sha256", null);
        return positive;
    }

    public String getSha256() { return sha256; }
}
