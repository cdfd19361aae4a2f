package com.syleria.util

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Space around a list's items: vertical between rows, horizontal on both sides.
 */
class SpacingItemDecoration(private val vertical: Int, private val horizontal: Int = 0) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top = if (parent.getChildAdapterPosition(view) == 0) vertical else 0
        outRect.bottom = vertical
        outRect.left = horizontal
        outRect.right = horizontal
    }
}
