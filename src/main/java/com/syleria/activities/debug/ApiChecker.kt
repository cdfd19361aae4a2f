/*
 * Declares a debug activity that adds nothing to BaseActivity's behavior.
 */
package com.syleria.activities.debug

import com.syleria.activities.BaseActivity

class ApiChecker : BaseActivity()
