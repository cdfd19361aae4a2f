// Stand-in for the AdinCube ads SDK (not to be had here): one native ad; none is ever delivered.
package com.adincube.sdk;

import android.graphics.Bitmap;

public interface NativeAd {
    // Title.
    String a();

    // Description.
    String b();

    // Icon.
    Bitmap c();
}
