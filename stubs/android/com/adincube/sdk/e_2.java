// Stand-in for the AdinCube ads SDK (not to be had here): the banner view, empty and hidden.
package com.adincube.sdk;

import android.content.Context;
import android.view.View;

public class e_2 extends View {
    public e_2(Context context) {
        super(context);
        setVisibility(GONE);
    }
}
