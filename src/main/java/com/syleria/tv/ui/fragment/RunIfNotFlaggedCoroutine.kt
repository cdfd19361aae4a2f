/*
 * Calls refreshDetails only while the shared flag's element is still false.
 */
package com.syleria.tv.ui.fragment

import kotlin.jvm.internal.Ref

internal fun TvAppDetailFragment.runIfNotFlaggedCoroutine(flag: Ref.BooleanRef) {
    if (!flag.element) refreshDetails()
}
