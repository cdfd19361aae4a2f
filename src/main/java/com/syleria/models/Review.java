/*
 * Holds one user review read from the server, built by fromJSONObject or, for a whole array, by
 * ReviewParser.fromJsonArray. It is passed between components as a Parcelable, with parcel writing
 * and creation both handed to ModelParcel. User, title, text and rating can be changed through
 * setters, and getFormattedText turns the text into rich text for display.
 */
package com.syleria.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A user's review of an app: a 1-5 rating with a title and a text.
 */
public class Review implements Parcelable {
    private int id;
    private User user;
    private String title;
    private String text;
    private int rating;
    private String timestamp;
    private String dateText;
    private int repliesCount;

    public static class ReviewParser {
        /**
         * Walks the array in order, so the list keeps the server's order. getJSONObject throws
         * JSONException when an element is not an object, and that aborts the whole list instead
         * of skipping the entry.
         */
        public static ArrayList<Review> fromJsonArray(JSONArray array) throws JSONException {
            ArrayList<Review> reviews = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                reviews.add(fromJSONObject(array.getJSONObject(i)));
            }
            return reviews;
        }
    }

    /**
     * optInt yields 0 when id, rating or reply count is missing, so a rating of 0 means none was
     * sent, not a 1-5 value. The user stays null when there is no "usuario" object.
     */
    public static Review fromJSONObject(JSONObject json) {
        Review review = new Review();
        review.id = json.optInt("id");
        review.title = json.optString("titulo", null);
        review.text = json.optString("texto", null);
        review.rating = json.optInt("valoracion");
        review.timestamp = json.optString("fecha", null);
        review.dateText = json.optString("fecha_texto", null);
        review.repliesCount = json.optInt("num_respuestas");
        JSONObject user = json.optJSONObject("usuario");
        if (user != null) {
            review.user = User.fromJSONObject(user);
        }
        return review;
    }

    public int getId() { return id; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getRating() { return rating; }
    public void setRating(int rating) { this.rating = rating; }
    public String getTimestamp() { return timestamp; }
    public String getDateText() { return dateText; }
    public int getRepliesCount() { return repliesCount; }

    /**
     * The text with its line breaks kept.
     */
    public CharSequence getFormattedText() {
        // htmlEncode escapes <, >, &, and quotes first, so what the user typed shows literally
        // instead of acting as markup. Only then are newlines turned into <br /> tags, which
        // fromHtml renders as line breaks. For "a<b\nc" the HTML becomes "a&lt;b<br />c".
        return text == null ? null : Html.fromHtml(TextUtils.htmlEncode(text).replace("\n", "<br />"));
    }

    /**
     * Rebuilding a Review from a Parcel is done by ModelParcel and pairs with writeToParcel below,
     * so both sides must handle the same fields.
     */
    public static final Creator<Review> CREATOR = ModelParcel.creator(Review.class);

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { ModelParcel.write(dest, this); }
}
