/*
 * Refreshes a local table of stable versions for the current device in the background, at most
 * once every 26 hours. loadData starts AsyncTaskGetJsonNpg, which runs updateNpgStableVersions on
 * a pool thread. That method fetches the supported-device list and uses findSupportedDevice to
 * match this device. Only after a match does it fetch the version list and pass it to
 * saveNpgStableVersions. The last-check time stored in SettingsPreferences gates every run, and an
 * unsupported device pushes that time a week into the future.
 */
package com.syleria.tv

import android.content.Context
import android.os.AsyncTask
import com.syleria.activities.SettingsPreferences
import com.syleria.models.DeviceInfo
import com.syleria.models.NpgStableVersion
import com.syleria.models.ApiResponse
import com.syleria.util.DatabaseHelper
import com.syleria.util.ApiClient
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

class NpgStableAppsLoader(private val context: Context) {

    class AsyncTaskGetJsonNpg(npgStableAppsLoader: NpgStableAppsLoader) :
        AsyncTask<Void?, Void?, Void?>() {
        /**
         * Holds the loader weakly, so if it has already been collected, doInBackground does
         * nothing. Any exception from the update is printed and swallowed.
         */
        private val loaderRef: WeakReference<NpgStableAppsLoader> = WeakReference(npgStableAppsLoader)
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                val loader = loaderRef.get()
                loader?.updateNpgStableVersions()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    private fun updateNpgStableVersions() {
        val lastTimeNpgStableVersionsChecked: String? =
            SettingsPreferences.getLastTimeNpgStableVersionsChecked(context)
        // The stored value is epoch milliseconds as text. With no stored value, the check always
        // goes ahead.
        if (lastTimeNpgStableVersionsChecked != null) {
            val now = System.currentTimeMillis()
            val elapsedTime = now - lastTimeNpgStableVersionsChecked.toLong()
            // 26 * 3600 * 1000 = 93,600,000 ms, or 26 hours. A stored time in the future gives a
            // negative elapsed value, so it also returns here.
            if (elapsedTime <= 26 * 3600 * 1000) {
                return
            }
        }
        // The time is saved before any network call, so a failed request still waits the full
        // interval before the next attempt.
        SettingsPreferences.setLastTimeNpgStableVersionsChecked(
            context,
            System.currentTimeMillis().toString()
        )
        val wsHelper = ApiClient(context)
        val res: ApiResponse = wsHelper.npgDevices
        if (!res.isError && res.json != null) {
            val deviceInfo = DeviceInfo()
            deviceInfo.loadFullInfo(context)
            val jsonNpgDevices: String = res.json!!
            val supportedDevice: NpgSupportedDevice? =
                findSupportedDevice(jsonNpgDevices, deviceInfo)
            if (supportedDevice != null) {
                val resStable = wsHelper.npgStableVersions
                if (!resStable.isError && resStable.json != null) {
                    val jsonStableVersions: String = resStable.json!!
                    saveNpgStableVersions(jsonStableVersions, supportedDevice.deviceId)
                }
            } else {
                // 7 * 24 * 3600 * 1000 = 604,800,000 ms. Storing a time one week ahead keeps the
                // elapsed value negative until then, so an unsupported device is checked again
                // about 7 days plus 26 hours later.
                val nextCheckTime = System.currentTimeMillis() + 7 * 24 * 3600 * 1000
                SettingsPreferences.setLastTimeNpgStableVersionsChecked(
                    context,
                    nextCheckTime.toString()
                )
            }
        }
    }

    private fun saveNpgStableVersions(jsonStableVersions: String, currentDeviceId: Int) {
        val jsonArray = JSONArray(jsonStableVersions)
        val db = DatabaseHelper.getInstance(context)
        db.open()
        // All stored stable versions are deleted first. Afterwards the table holds only entries
        // whose deviceId equals currentDeviceId.
        db.deleteNpgStableVersions()
        for (i in 0 until jsonArray.length()) {
            val jsonObject: JSONObject = jsonArray.getJSONObject(i)
            val deviceId = jsonObject.getInt("deviceId")
            if (deviceId == currentDeviceId) {
                val stableVersion = NpgStableVersion()
                stableVersion.loadFromJson(jsonObject)
                db.insertNpgStableVersion(currentDeviceId, stableVersion)
            }
        }
        db.close()
    }

    private fun findSupportedDevice(
        jsonNpgDevices: String,
        deviceInfo: DeviceInfo
    ): NpgSupportedDevice? {
        val jsonArray = JSONArray(jsonNpgDevices)
        var supportedDeviceFound: NpgSupportedDevice? = null
        var i = 0
        while (i < jsonArray.length()) {
            val jsonObject: JSONObject = jsonArray.getJSONObject(i)
            val supportedDevice = NpgSupportedDevice()
            if (!jsonObject.isNull("deviceId")) {
                supportedDevice.deviceId = jsonObject.getInt("deviceId")
            }
            if (!jsonObject.isNull("manufacturer")) {
                supportedDevice.manufacturer = jsonObject.getString("manufacturer")
            }
            if (!jsonObject.isNull("brand")) {
                supportedDevice.brand = jsonObject.getString("brand")
            }
            if (!jsonObject.isNull("model")) {
                supportedDevice.model = jsonObject.getString("model")
            }
            if (!jsonObject.isNull("hardware")) {
                supportedDevice.hardware = jsonObject.getString("hardware")
            }
            // Manufacturer, brand, model and hardware must all match exactly, and case-sensitively
            // since ignoreCase is false. An entry without hardware can never match, and the first
            // entry that matches wins.
            if (deviceInfo.manufacturer.equals(supportedDevice.manufacturer, false) && deviceInfo.brand.equals(
                    supportedDevice.brand,
                    false
                ) && deviceInfo.model.equals(supportedDevice.model, false) &&
                supportedDevice.hardware != null && deviceInfo.hardware.equals(
                    supportedDevice.hardware, false
                )
            ) {
                supportedDeviceFound = supportedDevice
                break
            }
            i++
        }
        return supportedDeviceFound
    }

    fun loadData() {
        val asyncTask = AsyncTaskGetJsonNpg(this)
        // Runs on the shared thread pool, so it can overlap with other AsyncTasks instead of
        // queueing behind them.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    class NpgSupportedDevice {
        /**
         * Stays -1 when the JSON entry has no deviceId.
         */
        var deviceId = -1
        var manufacturer: String? = null
        var brand: String? = null
        var model: String? = null
        var hardware: String? = null
    }
}
