/*
 * Fills appInfo from JSON, handing the "app" object to appInfo and rebuilding its video list from
 * "videos".
 */
package com.syleria.models

import org.json.JSONObject

class FloatingCategoryApp {
    var appInfo: AppInfo = AppInfo()

    fun fromJSONObject(jsonObjectData: JSONObject) {
        if (jsonObjectData.has("app")) {
            appInfo.addDataFromJSONObject(jsonObjectData.getJSONObject("app"))
        }
        /** Videos **/
        if (jsonObjectData.has("videos")) {
            val arrayVideosJSON = jsonObjectData.getJSONArray("videos")
            // A fresh list replaces earlier videos; with no "videos" key the old list stays.
            appInfo.videos = java.util.ArrayList()
            val length = arrayVideosJSON.length()
            for (i in 0 until length) {
                // A non-object element makes this cast throw ClassCastException.
                val jsonObject = arrayVideosJSON[i] as JSONObject
                val video = VideoYouTube.fromJSONObject(jsonObject)
                appInfo.videos!!.add(video)
            }
        }
    }
}
