/*
 * Holds one catalogue app as read from the server's JSON, along with lists attached later: videos,
 * screenshots, similar apps, related posts and reviews. fromJSONObject builds a fresh object from
 * one entry, while addDataFromJSONObject reads a fuller entry over the same object and flags it
 * cached. Both go through read, which keeps any field the entry lacks. parseSimilars stores what
 * it reads, but parseRelatedPosts only returns its list. Parcelling is left to ModelParcel, which
 * writes each instance field, lists included.
 */
package com.syleria.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An app of the catalogue as the server describes it. Parcelled with the lists it has loaded.
 */
public class AppInfo implements Parcelable {
    /**
     * Stays 0 until an entry carries id_programa.
     */
    private int appId;
    private String name;
    private String shortDescription;
    private String description;
    private String packagename;
    private String versionName;
    private String versionCode;
    private String author;
    private String iconoWithParams;
    private String featureImageUrl;
    /**
     * Kept as the text sent under tamano, not as a number.
     */
    private String size;
    private int rating;
    private int ratingCount;
    /**
     * One count per level 1 to 5, read from valoraciones1 through valoraciones5.
     */
    private int ratings1, ratings2, ratings3, ratings4, ratings5;
    private int downloads;
    private String url;
    private String apkUrl;
    private String sha512;
    private int adsType;
    private int fullData;
    /**
     * Set to 1 only by addDataFromJSONObject, so an object built only through fromJSONObject keeps
     * 0.
     */
    private int cached;
    private int status;
    /**
     * No JSON key feeds this; only setIgnored changes it.
     */
    private boolean ignored;
    /**
     * Null until set; setVideo replaces it with a one-item list.
     */
    private ArrayList<VideoYouTube> videos;
    private ArrayList<ScreenShot> screenshots;
    /**
     * Filled by parseSimilars with fresh objects, each built from one JSON entry.
     */
    private ArrayList<AppInfo> similars;
    private ArrayList<RelatedPost> relatedPosts;
    private ArrayList<Review> reviews;

    /**
     * Starts from a blank object, so every key missing from json leaves that field at 0 or null.
     */
    public static AppInfo fromJSONObject(JSONObject json) throws JSONException {
        AppInfo appInfo = new AppInfo();
        appInfo.read(json);
        return appInfo;
    }

    /**
     * Merges the full data of the app into this one, which then counts as cached.
     */
    public void addDataFromJSONObject(JSONObject json) throws JSONException {
        // Because read falls back to current values, keys absent from the fuller entry keep what
        // was set before. For example, an entry without nombre leaves name unchanged.
        read(json);
        cached = 1;
    }

    /**
     * Each opt call uses the field's current value as its fallback, so one method serves both a
     * first read and a merge. optInt also converts numeric strings: "12" under descargas gives 12,
     * while a non-numeric value keeps the old count.
     */
    private void read(JSONObject json) throws JSONException {
        appId = json.optInt("id_programa", appId);
        name = json.optString("nombre", name);
        shortDescription = json.optString("descripcioncorta", shortDescription);
        description = json.optString("descripcion", description);
        packagename = json.optString("packagename", packagename);
        versionName = json.optString("version", versionName);
        versionCode = json.optString("versioncode", versionCode);
        author = json.optString("autor", author);
        iconoWithParams = json.optString("icono", iconoWithParams);
        featureImageUrl = json.optString("imagen", featureImageUrl);
        size = json.optString("tamano", size);
        rating = json.optInt("valoracion", rating);
        ratingCount = json.optInt("num_valoraciones", ratingCount);
        ratings1 = json.optInt("valoraciones1", ratings1);
        ratings2 = json.optInt("valoraciones2", ratings2);
        ratings3 = json.optInt("valoraciones3", ratings3);
        ratings4 = json.optInt("valoraciones4", ratings4);
        ratings5 = json.optInt("valoraciones5", ratings5);
        downloads = json.optInt("descargas", downloads);
        url = json.optString("url_ficha", url);
        apkUrl = json.optString("url_apk", apkUrl);
        sha512 = json.optString("sha512", sha512);
        adsType = json.optInt("tipo_ads", adsType);
        status = json.optInt("status", status);
    }

    /**
     * Reads the similar apps from a server answer ({success, data: [apps]}).
     */
    public void parseSimilars(String body) throws JSONException {
        ArrayList<AppInfo> list = new ArrayList<>();
        // A missing or non-array data gives an empty list rather than an error. A body that isn't
        // a JSON object throws here.
        JSONArray data = new JSONObject(body).optJSONArray("data");
        // The null check in the loop condition covers a missing array. If an element isn't an
        // object, getJSONObject throws before similars is assigned, so the old list stays.
        for (int i = 0; data != null && i < data.length(); i++) {
            list.add(fromJSONObject(data.getJSONObject(i)));
        }
        // Replaces any earlier list instead of appending to it.
        similars = list;
    }

    /**
     * Reads the posts of a server answer ({success, data: [posts]}).
     */
    public ArrayList<RelatedPost> parseRelatedPosts(String body) throws JSONException {
        // Unlike parseSimilars, this stores nothing; the caller has to hand the result to
        // setRelatedPosts.
        ArrayList<RelatedPost> list = new ArrayList<>();
        JSONArray data = new JSONObject(body).optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            list.add(RelatedPost.fromJSONObject(data.getJSONObject(i)));
        }
        return list;
    }

    public int getAppId() { return appId; }
    public String getName() { return name; }
    public String getShortDescription() { return shortDescription; }
    public String getDescription() { return description; }
    public String getPackagename() { return packagename; }
    public String getVersionName() { return versionName; }
    public String getVersionCode() { return versionCode; }
    public String getAuthor() { return author; }
    public String getIconoWithParams() { return iconoWithParams; }
    public String getFeatureImageUrl() { return featureImageUrl; }
    public void setFeatureImageUrl(String featureImageUrl) { this.featureImageUrl = featureImageUrl; }
    public String getSize() { return size; }
    public int getRating() { return rating; }
    public int getRatingCount() { return ratingCount; }
    public int getRatings1() { return ratings1; }
    public int getRatings2() { return ratings2; }
    public int getRatings3() { return ratings3; }
    public int getRatings4() { return ratings4; }
    public int getRatings5() { return ratings5; }
    public int getDownloads() { return downloads; }
    public String getUrl() { return url; }
    public String getApkUrl() { return apkUrl; }
    public String getSha512() { return sha512; }
    public int getAdsType() { return adsType; }
    public int getFullData() { return fullData; }
    public int getCached() { return cached; }

    /**
     * In the server's rollback list: 1 when it holds older versions of the app.
     */
    public int getStatus() { return status; }

    /**
     * The user ignores this app's updates, so it isn't offered for rollback.
     */
    public boolean isIgnored() { return ignored; }
    public void setIgnored(boolean ignored) { this.ignored = ignored; }
    public ArrayList<VideoYouTube> getVideos() { return videos; }
    public void setVideos(ArrayList<VideoYouTube> videos) { this.videos = videos; }

    /**
     * The first of the app's videos.
     */
    public VideoYouTube getVideo() { return videos == null || videos.isEmpty() ? null : videos.get(0); }
    /**
     * Discards any earlier videos and keeps only this one, even when video is null.
     */
    public void setVideo(VideoYouTube video) {
        videos = new ArrayList<>();
        videos.add(video);
    }
    public ArrayList<ScreenShot> getScreenshots() { return screenshots; }
    public void setScreenshots(ArrayList<ScreenShot> screenshots) { this.screenshots = screenshots; }
    public ArrayList<AppInfo> getSimilars() { return similars; }
    public void setSimilars(ArrayList<AppInfo> similars) { this.similars = similars; }
    public ArrayList<RelatedPost> getRelatedPosts() { return relatedPosts; }
    public void setRelatedPosts(ArrayList<RelatedPost> relatedPosts) { this.relatedPosts = relatedPosts; }
    public ArrayList<Review> getReviews() { return reviews; }
    public void setReviews(ArrayList<Review> reviews) { this.reviews = reviews; }

    /**
     * Rebuilds the object field by field in name order. Every field must therefore hold something
     * Parcel.writeValue accepts, including the nested lists of AppInfo and other models.
     */
    public static final Creator<AppInfo> CREATOR = ModelParcel.creator(AppInfo.class);

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { ModelParcel.write(dest, this); }
}
