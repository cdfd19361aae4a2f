package com.syleria

import android.os.Looper
import androidx.core.content.FileProvider
import com.syleria.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * Starts the stand-in server for each test and points the app's server setting at it.
 */
abstract class ServerTest {
    lateinit var server: StubServer
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer().start(0)
        app.getSharedPreferences("SettingsPreferences", 0).edit().putString("api_url", server.baseUrl).commit()
        // FileProvider keeps the roots it read in a static map; each test has its own folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.stop()

    /** What the server answers a GET, as the app's client would read it. */
    fun get(path: String): JSONObject = JSONObject(URL(server.baseUrl + path).readText())
}

/**
 * Runs the main looper and waits for background work until the condition holds.
 */
fun waitUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in $timeoutMs ms")
}
