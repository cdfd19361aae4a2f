// Stand-in for Crashlytics Answers (not to be had here): a rating event; nothing is recorded.
package com.crashlytics.android.answers;

public class RatingEvent {
    public RatingEvent putRating(int rating) {
        return this;
    }

    public RatingEvent putContentName(String contentName) {
        return this;
    }

    public RatingEvent putContentId(String contentId) {
        return this;
    }
}
