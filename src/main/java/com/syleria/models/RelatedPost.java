/*
 * Holds one post about an app as read from a server JSON object. fromJSONObject fills each field
 * and the getters read them back unchanged. Being Serializable lets it be put into an Intent or
 * Bundle.
 */
package com.syleria.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * An article or forum post about an app.
 */
public class RelatedPost implements Serializable {
    private String date;
    private String description;
    private String imageUrl;
    private String authorLogoUrl;
    private String url;

    /**
     * A missing key leaves its field null and nothing is validated, so url or imageUrl may come
     * back null for the caller to deal with.
     */
    public static RelatedPost fromJSONObject(JSONObject json) {
        RelatedPost post = new RelatedPost();
        post.date = json.optString("fecha", null);
        post.description = json.optString("descripcion", null);
        post.imageUrl = json.optString("imagen", null);
        post.authorLogoUrl = json.optString("logo_autor", null);
        post.url = json.optString("url", null);
        return post;
    }

    public String getDate() { return date; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getAuthorLogoUrl() { return authorLogoUrl; }
    public String getUrl() { return url; }
}
