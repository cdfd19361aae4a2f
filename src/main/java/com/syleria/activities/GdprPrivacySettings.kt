package com.syleria.activities

import android.os.Bundle
import android.widget.CheckBox
import com.syleria.R

/**
 * The uses of the user's data they consent to, stored in the settings; the result is RESULT_OK
 * once a choice changed.
 */
class GdprPrivacySettings : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gdpr_privacy_settings)
        val marketing = findViewById<CheckBox>(R.id.cb_marketing_gdpr)
        marketing.isChecked = SettingsPreferences.getMarketingConsentLevel(this)
        marketing.setOnCheckedChangeListener { _, checked ->
            SettingsPreferences.setMarketingConsentLevel(this, checked)
            setResult(RESULT_OK)
        }
        val tracking = findViewById<CheckBox>(R.id.cb_tracking_gdpr)
        tracking.isChecked = SettingsPreferences.getGdprTracking(this) == "1"
        tracking.setOnCheckedChangeListener { _, checked ->
            SettingsPreferences.setGdprTracking(this, if (checked) "1" else "0")
            setResult(RESULT_OK)
        }
    }
}
