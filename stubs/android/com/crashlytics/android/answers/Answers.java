// Stand-in for Crashlytics Answers (not to be had here): events are accepted and nothing is recorded.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logContentView(ContentViewEvent event) {
    }

    public void logRating(RatingEvent event) {
    }
}
