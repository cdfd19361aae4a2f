package com.syleria.listeners

interface RollbackListener {
    fun onRollbackClick(b: Int)
}
