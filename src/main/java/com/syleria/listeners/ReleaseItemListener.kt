/*
 * Reports taps on a release row or its pre-register action.
 */
package com.syleria.listeners

interface ReleaseItemListener {
    fun onItemClick(position: Int)
    fun onPreRegisterClick(position: Int)
}
