package com.syleria.fonts

import android.graphics.Typeface
import com.syleria.UptodownApp
import com.syleria.core.UptodownCoreApplication

/**
 * The typefaces of the screens by weight, as the application holds them.
 */
object FontManager {
    val tfBold: Typeface get() = UptodownCoreApplication.tfRobotoBold
    val tfRegular: Typeface get() = UptodownCoreApplication.tfRobotoRegular
    val tfLight: Typeface get() = UptodownCoreApplication.tfRobotoLight
    val tfMedium: Typeface get() = UptodownApp.titleTypeface
}
