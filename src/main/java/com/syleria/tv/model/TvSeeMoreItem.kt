/*
 * Plain holder pairing a drawable with a category's id and name.
 */
package com.syleria.tv.model

import android.graphics.drawable.Drawable

class TvSeeMoreItem {
    var drawable: Drawable? = null
    var categoryId = 0
    var categoryName: String? = null
}
