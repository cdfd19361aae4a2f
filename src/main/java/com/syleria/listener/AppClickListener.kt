/*
 * Reports taps and long presses on list rows, by position.
 */
package com.syleria.listener

import android.view.View

interface AppClickListener {
    fun onRowClicked(position: Int)
    fun onRowLongClicked(v: View?, position: Int)
}
