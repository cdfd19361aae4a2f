/*
 * Holds three shared typefaces, built from the system sans-serif families in regular, light and
 * bold, in static fields that Java code reads directly and that can be replaced.
 */
package com.syleria.core

import android.app.Application
import android.graphics.Typeface

/**
 * The application base: the Roboto typefaces the screens use.
 */
open class UptodownCoreApplication : Application() {
    companion object {
        @JvmField
        var tfRobotoRegular: Typeface = Typeface.create("sans-serif", Typeface.NORMAL)

        @JvmField
        var tfRobotoLight: Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)

        @JvmField
        var tfRobotoBold: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }
}
