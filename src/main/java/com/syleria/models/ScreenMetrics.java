package com.syleria.models;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes derived from the screen: app cards take a third of the width on phones and a fifth on
 * tablets.
 */
public class ScreenMetrics {
    private final int cardWidth;

    public ScreenMetrics(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        boolean phone = "phone".equalsIgnoreCase(context.getString(com.syleria.R.string.screen_type));
        cardWidth = metrics.widthPixels / (phone ? 3 : 5);
    }

    public int getCardWidth() { return cardWidth; }
}
