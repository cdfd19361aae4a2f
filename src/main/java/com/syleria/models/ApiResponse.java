package com.syleria.models;

import org.json.JSONObject;

/**
 * A server answer: its HTTP status and body. Anything but a 2xx status, or no answer, is an error.
 */
public class ApiResponse {
    private final int statusCode;
    private final String json;

    public ApiResponse(int statusCode, String json) {
        this.statusCode = statusCode;
        this.json = json;
    }

    public int getStatusCode() { return statusCode; }
    public String getJson() { return json; }

    /**
     * The message the server gave with a refusal.
     */
    public String getErrorMessage(JSONObject body) {
        return body.optString("error", null);
    }

    public boolean isError() {
        return statusCode < 200 || statusCode >= 300;
    }
}
