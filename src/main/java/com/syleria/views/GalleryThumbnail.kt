package com.syleria.views

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView

/**
 * A screenshot in the detail screen's strip: as high as the strip, as wide as its picture needs.
 */
class GalleryThumbnail(context: Context) : AppCompatImageView(context) {
    init {
        adjustViewBounds = true
        scaleType = ScaleType.FIT_CENTER
    }
}
