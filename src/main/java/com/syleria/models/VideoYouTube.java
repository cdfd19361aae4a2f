/*
 * Holds one video of an app as read from a server JSON object. Being Serializable lets it be
 * passed in an Intent or Bundle.
 */
package com.syleria.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A YouTube video of an app.
 */
public class VideoYouTube implements Serializable {
    private String videoId;
    private String url;
    private String thumbnailUrl;

    /**
     * Each missing key leaves its field null. The id, URL and thumbnail are taken as given, not
     * derived from one another.
     */
    public static VideoYouTube fromJSONObject(JSONObject json) {
        VideoYouTube video = new VideoYouTube();
        video.videoId = json.optString("id_video", null);
        video.url = json.optString("url", null);
        video.thumbnailUrl = json.optString("thumbnail", null);
        return video;
    }

    public String getVideoId() { return videoId; }
    public String getUrl() { return url; }
    public String getThumbnailUrl() { return thumbnailUrl; }
}
