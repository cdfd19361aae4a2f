/*
 * Callback interface that adds an integer-status error hook to the callbacks inherited from
 * AsyncTaskGetProgramByPackagenameListener.
 */
package com.syleria.listener

interface GetProgramAppDetailsFragmentListener : AsyncTaskGetProgramByPackagenameListener {
    fun onAppInfoError(statusCode: Int)
}
