package com.syleria.util

import android.content.Context
import com.syleria.R

/**
 * Packages the app never offers to replace with an older version (the array black_list).
 */
class BlackListManager {
    fun isBlackListed(context: Context, packagename: String): Boolean =
        context.resources.getStringArray(R.array.black_list).any { it.equals(packagename, ignoreCase = true) }
}
