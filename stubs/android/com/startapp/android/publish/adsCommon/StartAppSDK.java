// Stand-in for the StartApp ads SDK (not to be had here): initialising does nothing.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {
    public static void init(Context context, String appId, boolean flag) {
    }
}
