/*
 * Turns each server call into a path that already holds any query, and sends it through get or
 * post to request. request prefixes the base URL from settings, opens an HttpURLConnection, writes
 * any JSON body as UTF-8 and wraps the status and body text in an ApiResponse. Paged lists share
 * the query built by page. The tracking and app-list calls go through tracking, which adds the
 * device and app version to the body and logs both directions when a logger is given. HTTP errors
 * keep their real status and error body.
 */
package com.syleria.util;

import android.content.Context;
import android.net.Uri;

import com.syleria.activities.SettingsPreferences;
import com.syleria.listeners.TrackingLogger;
import com.syleria.models.ApiRequestParams;
import com.syleria.models.ApiResponse;
import com.syleria.models.App;
import com.syleria.models.DeviceInfo;
import com.syleria.models.Review;
import com.syleria.models.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The client of the app's server. Every call blocks, so it runs off the main thread; a failed
 * connection gives an error response with status 0.
 */
public class ApiClient {
    /**
     * Read only in request, to fetch the base URL anew on each call, so a changed setting applies
     * to the next request.
     */
    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    public ApiResponse getCategories() { return get("/categories"); }

    /**
     * page opens the query with "?", so it must come right after the path: limit 20 and offset 40
     * give "/apps/recent?limit=20&offset=40".
     */
    public ApiResponse getRecent(int limit, int offset) { return get("/apps/recent" + page(limit, offset)); }

    public ApiResponse getTop(int limit, int offset) { return get("/apps/top" + page(limit, offset)); }

    public ApiResponse getTopByCategory(int categoryId, int limit, int offset) {
        return get("/categories/" + categoryId + "/apps" + page(limit, offset));
    }

    public ApiResponse getProgram(int appId) { return get("/apps/" + appId); }

    public ApiResponse getProgramByPackagename(String packagename) {
        // Uri.encode escapes the package name, so characters such as "/" or "?" stay inside this
        // one path segment.
        return get("/apps/package/" + Uri.encode(packagename));
    }

    public ApiResponse getIdProgram(String packagename, String md5signature) {
        return get("/apps/id?packagename=" + Uri.encode(packagename) + "&signature=" + Uri.encode(md5signature));
    }

    public ApiResponse search(String query, int limit, int offset) {
        // The search term is joined with "&" because page has already opened the query string.
        return get("/search" + page(limit, offset) + "&q=" + Uri.encode(query));
    }

    public ApiResponse getVideo(int appId) { return get("/apps/" + appId + "/video"); }

    public ApiResponse getScreenshots(int appId) { return get("/apps/" + appId + "/screenshots"); }

    public ApiResponse getSimilarApps(int appId, int limit, int offset) {
        return get("/apps/" + appId + "/similar" + page(limit, offset));
    }

    public ApiResponse getRelatedPosts(int appId, int limit, int offset) {
        return get("/apps/" + appId + "/posts" + page(limit, offset));
    }

    public ApiResponse getForumPosts(int appId, int limit, int offset) {
        return get("/apps/" + appId + "/forum" + page(limit, offset));
    }

    public ApiResponse getReviews(int appId, int limit, int offset) {
        return get("/apps/" + appId + "/reviews" + page(limit, offset));
    }

    public ApiResponse sendReview(int appId, String versionName, Review review) throws JSONException {
        // The user token is added only when the review has a user; otherwise the review is sent
        // with its version, title, text and rating alone.
        JSONObject body = new JSONObject().put("version", versionName).put("titulo", review.getTitle())
                .put("texto", review.getText()).put("valoracion", review.getRating());
        if (review.getUser() != null) {
            body.put("token", review.getUser().getToken());
        }
        return post("/apps/" + appId + "/reviews", body);
    }

    public ApiResponse getReplies(int reviewId) { return get("/reviews/" + reviewId + "/replies"); }

    public ApiResponse sendReply(int reviewId, String token, String text) throws JSONException {
        return post("/reviews/" + reviewId + "/replies", new JSONObject().put("token", token).put("texto", text));
    }

    public ApiResponse login(String username, String password) throws JSONException {
        return post("/login", new JSONObject().put("username", username).put("password", password));
    }

    public ApiResponse getVirusReport(int appId) { return get("/apps/" + appId + "/virus-report"); }

    public ApiResponse getOldVersions(int appId) { return get("/apps/" + appId + "/versions"); }

    public ApiResponse getDownloadInfo(int appId, ApiRequestParams params, int background) {
        // background is sent as the number given, and the device id is escaped as a query value.
        return get("/apps/" + appId + "/download?background=" + background + "&id_device=" + Uri.encode(params.getIdDevice()));
    }

    public ApiResponse getNpgDevices() { return get("/npg/devices"); }

    public ApiResponse getNpgStableVersions() { return get("/npg/stable-versions"); }

    public ApiResponse sendTracking(String appsJson, int count, ApiRequestParams params, int versionCode, TrackingLogger logger) throws JSONException {
        // appsJson must be JSON array text: new JSONArray throws JSONException on anything else,
        // before any request is made.
        return tracking("/tracking", new JSONObject().put("apps", new JSONArray(appsJson)).put("count", count), params, versionCode, logger);
    }

    public ApiResponse sendTrackingAlternative(String appsJson, int count, ApiRequestParams params, int versionCode, TrackingLogger logger) throws JSONException {
        // Same body as sendTracking, posted under "/alt".
        return tracking("/alt/tracking", new JSONObject().put("apps", new JSONArray(appsJson)).put("count", count), params, versionCode, logger);
    }

    public ApiResponse sendApps(ArrayList<App> apps, ApiRequestParams params, int versionCode, TrackingLogger logger) throws JSONException {
        // appsBody serialises the list through Utils.getAppsJson; tracking then adds the device
        // and version before posting.
        return tracking("/tracking/apps", appsBody(apps), params, versionCode, logger);
    }

    public ApiResponse sendAppsAlternative(ArrayList<App> apps, ApiRequestParams params, int versionCode, TrackingLogger logger) throws JSONException {
        return tracking("/alt/tracking/apps", appsBody(apps), params, versionCode, logger);
    }

    public ApiResponse sendAppsDetail(ArrayList<App> apps, ApiRequestParams params, int versionCode, TrackingLogger logger) throws JSONException {
        return tracking("/tracking/apps-detail", appsBody(apps), params, versionCode, logger);
    }

    public ApiResponse sendAppsDetailAlternative(ArrayList<App> apps, ApiRequestParams params, int versionCode, TrackingLogger logger) throws JSONException {
        return tracking("/alt/tracking/apps-detail", appsBody(apps), params, versionCode, logger);
    }

    public ApiResponse getDateLimit(int versionCode, TrackingLogger logger) {
        // The response is only logged here and is returned unchanged.
        ApiResponse response = get("/date-limit?version=" + versionCode);
        if (logger != null) {
            logger.log("date-limit: " + response.getStatusCode() + " " + response.getJson());
        }
        return response;
    }

    public ApiResponse getConfig(ApiRequestParams params) {
        return get("/config?id_device=" + Uri.encode(params.getIdDevice()));
    }

    public ApiResponse sendConfig(ApiRequestParams params, JSONObject settings) throws JSONException {
        return post("/config", new JSONObject().put("device", params.toJSON()).put("settings", settings));
    }

    public ApiResponse sendSuggestion(String title, String description, DeviceInfo device, User user) throws JSONException {
        JSONObject body = new JSONObject().put("titulo", title).put("descripcion", description).put("device", device.toJSON());
        if (user != null) {
            // The user id and token are sent only when a user is given.
            body.put("user_id", user.getId()).put("token", user.getToken());
        }
        return post("/suggestions", body);
    }

    /**
     * The installed files (SHA-256) that the server's security check flags.
     */
    public ApiResponse checkPositives(ArrayList<String> hashes) throws JSONException {
        return post("/positives", new JSONObject().put("hashes", new JSONArray(hashes)));
    }

    /**
     * Which of the installed packages the server holds older versions of.
     */
    public ApiResponse getRollbackApps(ArrayList<String> packages) throws JSONException {
        return post("/rollback", new JSONObject().put("packages", new JSONArray(packages)));
    }

    /**
     * The apps announced for release; order "name" or "date", null for the server's own order.
     */
    public ApiResponse getUpcomingReleases(String order, int limit, int offset) {
        // order is appended as given, without escaping, after the paging query.
        return get("/releases" + page(limit, offset) + (order == null ? "" : "&order=" + order));
    }

    public ApiResponse getPreRegistrations(String token) {
        return get("/preregistrations?token=" + Uri.encode(token));
    }

    public ApiResponse addPreRegister(String token, String packagename) throws JSONException {
        return post("/preregistrations", new JSONObject().put("token", token).put("packagename", packagename));
    }

    public ApiResponse verifyPreRegister(String packagename) {
        return get("/preregistrations/verify?packagename=" + Uri.encode(packagename));
    }

    private ApiResponse tracking(String path, JSONObject body, ApiRequestParams params, int versionCode, TrackingLogger logger) throws JSONException {
        // The device and version are added before the first log line, so the log shows exactly the
        // body that is posted; with no logger the call only posts.
        body.put("device", params.toJSON()).put("version", versionCode);
        if (logger != null) {
            logger.log(path + " <- " + body);
        }
        ApiResponse response = post(path, body);
        if (logger != null) {
            logger.log(path + " -> " + response.getStatusCode() + " " + response.getJson());
        }
        return response;
    }

    private static JSONObject appsBody(ArrayList<App> apps) throws JSONException {
        // A null list is sent as an empty apps array.
        return new JSONObject().put("apps", new JSONArray(Utils.getAppsJson(apps == null ? new ArrayList<>() : apps)));
    }

    private static String page(int limit, int offset) {
        return "?limit=" + limit + "&offset=" + offset;
    }

    private ApiResponse get(String path) {
        return request("GET", path, null);
    }

    private ApiResponse post(String path, JSONObject body) {
        return request("POST", path, body.toString());
    }

    private ApiResponse request(String method, String path, String body) {
        HttpURLConnection connection = null;
        try {
            // Paths are appended directly to the base URL, so each one starts with "/".
            connection = (HttpURLConnection) new URL(SettingsPreferences.Companion.getApiUrl(context) + path).openConnection();
            connection.setRequestMethod(method);
            // 15 s to connect and 30 s per read; running past either throws and ends in the
            // status-0 response.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (body != null) {
                // Output mode and the content type must be set before getOutputStream opens the
                // connection; only post passes a body, so GET requests skip this step.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the stream ends the body before getResponseCode waits for the reply.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // At 400 and above, HttpURLConnection puts the body in the error stream and
            // getInputStream would throw; getErrorStream can return null when there is no body,
            // which then gives a null body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new ApiResponse(status, in == null ? null : read(in));
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a malformed URL, a timeout or an unreachable host, becomes
            // status 0 with no body, a status that no HTTP reply can produce.
            return new ApiResponse(0, null);
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, after read has drained the stream.
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops at the end of the stream, where read returns -1.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoding waits until every byte is in, so a multi-byte UTF-8 character split across two
        // reads comes out whole.
        return out.toString("UTF-8");
    }
}
