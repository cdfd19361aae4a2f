/*
 * Holds one image from an app's gallery as read from the server and carries it between components
 * as a Parcelable, with parcel writing and creation handed to ModelParcel.
 * ScreenShotParser.fromJson is what fills the fields.
 */
package com.syleria.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;


/**
 * A screenshot of an app; type 0 is a screenshot, any other type the feature image.
 */
public class ScreenShot implements Parcelable {
    private int type;
    private String imageUrl;
    private String thumbnailUrl;
    private int position;

    public static class ScreenShotParser {
        public static ScreenShot fromJson(JSONObject json) {
            ScreenShot screenShot = new ScreenShot();
            // A missing "tipo" reads as 0, so an entry without a type counts as a screenshot
            // rather than the feature image.
            screenShot.type = json.optInt("tipo");
            screenShot.imageUrl = json.optString("url", null);
            // With no "thumbnail" key the full image URL is reused as the thumbnail, so the
            // thumbnail is null only when "url" is missing too.
            screenShot.thumbnailUrl = json.optString("thumbnail", screenShot.imageUrl);
            screenShot.position = json.optInt("posicion");
            return screenShot;
        }
    }

    public int getType() { return type; }
    public String getImageUrl() { return imageUrl; }
    public String getThumbnailUrl() { return thumbnailUrl; }
    public int getPosition() { return position; }

    public static final Creator<ScreenShot> CREATOR = ModelParcel.creator(ScreenShot.class);

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { ModelParcel.write(dest, this); }
}
