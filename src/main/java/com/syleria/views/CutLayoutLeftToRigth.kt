package com.syleria.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The band under the detail screen's header that holds the app's icon.
 */
class CutLayoutLeftToRigth(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
