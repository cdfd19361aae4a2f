// Stand-in for the StartApp ads SDK (not to be had here): there is no splash ad to disable.
package com.startapp.android.publish.adsCommon;

public class StartAppAd {
    public static void disableSplash() {
    }
}
