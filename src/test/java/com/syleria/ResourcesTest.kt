package com.syleria

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun bothRClassesReadTheAppsResources() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(com.syleria.R.string.app_name, com.syleria.lite.R.string.app_name)
        assertEquals("Syleria", context.getString(com.syleria.lite.R.string.app_name))
    }
}
