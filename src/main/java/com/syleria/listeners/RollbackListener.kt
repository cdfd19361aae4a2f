/*
 * Reports a tap on a row's rollback action, by position.
 */
package com.syleria.listeners

interface RollbackListener {
    fun onRollbackClick(position: Int)
}
