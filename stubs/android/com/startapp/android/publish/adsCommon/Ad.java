// Stand-in for the StartApp ads SDK (not to be had here): an ad request, handed to AdEventListener.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
