// Stand-in for the AdinCube ads SDK (not to be had here): the callback of a native ad load.
package com.adincube.sdk;

import java.util.List;

public abstract class d_2 {
    public abstract void a(List<NativeAd> list);
}
