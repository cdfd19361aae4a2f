package com.syleria.tv.model

import android.graphics.drawable.Drawable
import androidx.leanback.widget.HeaderItem

/**
 * This class represents a Header Item with custom icon.
 */
class TvCustomHeaderItem(id: Long, name: String?) : HeaderItem(id, name) {
    /**
     * Null unless a caller assigns an icon.
     */
    var icon: Drawable? = null
}
