// Stand-in for the StartApp ads SDK (not to be had here): one native ad; none is ever delivered.
package com.startapp.android.publish.ads.nativead;

import android.content.Context;
import android.graphics.Bitmap;

public interface NativeAdDetails {
    String getTitle();

    String getDescription();

    Bitmap getImageBitmap();

    void sendClick(Context context);

    void sendImpression(Context context);
}
