/*
 * Builds a context whose resources resolve against a chosen locale. On API 17 and above, wrap
 * writes the locale into the base context's configuration and creates a configuration context from
 * it. On API 24 and above, it also replaces the process-wide default locale list.
 */
package com.syleria.util

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

import java.util.Locale

class ContextWrapper(context: Context?) : android.content.ContextWrapper(context) {
    companion object {
        fun wrap(newBase: Context, locale: Locale?): ContextWrapper {
            var context = newBase
            val config: Configuration = context.resources.configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale)
                // On API 24 and above, the locale must be non-null, because the !! throws
                // NullPointerException otherwise.
                val localeList = LocaleList(locale!!)
                // Changes the default locale list for the whole process, not only for the returned
                // context.
                LocaleList.setDefault(localeList)
                config.setLocales(localeList)
                context = context.createConfigurationContext(config)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale)
                context = context.createConfigurationContext(config)
            }
            // On older versions the base context is wrapped unchanged
            return ContextWrapper(context)
        }
    }
}
