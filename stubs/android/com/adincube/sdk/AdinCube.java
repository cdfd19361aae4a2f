// Stand-in for the AdinCube ads SDK (not to be had here), under the names the app calls: no ad is
// ever delivered. The banner view stays empty and hidden, and native ad callbacks are never called.
package com.adincube.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AdinCube {
    public static class Banner {
        public enum Size {
            BANNER_AUTO
        }

        public static e_2 a(Context context, Size size) {
            return new e_2(context);
        }

        // Loads the banner: nothing comes.
        public static void a(e_2 bannerView) {
        }
    }

    public static class a_2 {
        // Loads native ads: none comes, so the callback is never called.
        public static void a(Context context, d_2 callback) {
        }

        // Binds an ad to its view.
        public static void a(ViewGroup view, NativeAd ad) {
        }

        // Shows an ad's icon.
        public static void a(ImageView view, Bitmap icon) {
            view.setImageBitmap(icon);
        }
    }
}
