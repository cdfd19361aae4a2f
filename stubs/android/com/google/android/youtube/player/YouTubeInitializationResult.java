// Stand-in for the YouTube Android Player API (not to be had here): why a player failed to start.
// The only result is a missing player service.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return true;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The YouTube player service is not available on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
