package com.syleria.util

/**
 * What the upcoming-releases screen shows: loading, the lists, or a failed load.
 */
sealed class ReleasesUiState {
    object LoadingState : ReleasesUiState()

    /** Not a data class: each load is shown, even when its lists equal the last ones. */
    class SuccessState(val data: ReleasesData) : ReleasesUiState()

    object ErrorState : ReleasesUiState()
}

/**
 * The apps open to pre-registration, and the upcoming releases the user pre-registered.
 */
class ReleasesData(val preRegisters: ArrayList<Any>, val releases: ArrayList<Any>)
