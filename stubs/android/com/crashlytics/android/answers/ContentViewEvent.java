// Stand-in for Crashlytics Answers (not to be had here): a content view event; nothing is recorded.
package com.crashlytics.android.answers;

public class ContentViewEvent {
    public ContentViewEvent putContentId(String contentId) {
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        return this;
    }

    public ContentViewEvent putContentName(String contentName) {
        return this;
    }
}
