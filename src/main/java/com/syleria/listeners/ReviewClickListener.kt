/*
 * Reports a tap on the review at a position.
 */
package com.syleria.listeners

interface ReviewClickListener {
    fun onReviewClick(position: Int)
}
