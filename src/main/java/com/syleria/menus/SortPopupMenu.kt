package com.syleria.menus

import android.content.Context
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

/**
 * A popup of sort options under root, in the order of their keys; choosing one hands its key and
 * label to onOptionSelected.
 */
class SortPopupMenu(
    context: Context,
    root: View,
    options: HashMap<Int, String>,
    onOptionSelected: (Int, String) -> Unit
) {
    private val popup = PopupMenu(context, root)

    init {
        for ((key, label) in options.toSortedMap()) {
            popup.menu.add(Menu.NONE, key, key, label)
        }
        popup.setOnMenuItemClickListener { item ->
            onOptionSelected(item.itemId, item.title.toString())
            true
        }
    }

    fun show() = popup.show()
}
