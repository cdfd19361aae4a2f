package com.syleria.util

import android.content.Context
import android.text.TextUtils
import androidx.core.text.HtmlCompat

/**
 * Formats a dialog's message, setting a part of it in bold.
 */
class HtmlFormatter {
    @Suppress("UNUSED_PARAMETER")
    fun format(context: Context, message: String, strongText: String): CharSequence {
        val strong = TextUtils.htmlEncode(strongText)
        val html = TextUtils.htmlEncode(message).replace(strong, "<b>$strong</b>")
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
