package com.syleria.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The text view of the app's buttons made of text.
 */
class CustomTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs)
