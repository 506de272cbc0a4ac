/*
 * Registers this device with the same fields as the search screen's registration, taking the IMEI
 * from DeviceIdProvider, and posts the response to devices.
 */
package app.speeder

import android.os.Build
import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launch
import app.util.DeviceIdProvider
import app.util.logError

class SpeederViewModel : BaseViewModel() {

    val devices = MutableLiveData<Any>()
    /**
     * Holds the failure message, so unlike the search version, observers learn of errors instead
     * of seeing silence.
     */
    val error = MutableLiveData<Any>()

    fun bindDevices() {
        launch({
            val params = mapOf(
                "os_type" to 1,
                "device_brand" to Build.PRODUCT,
                "device_name" to Build.DEVICE,
                "imei" to DeviceIdProvider.getImei(),
                "device_model" to Build.MODEL,
                "system" to Build.DISPLAY
            )
            val result = ApiService.getInstance().registerDevice(params)
            devices.postValue(result.data)
        }, {
            // The message is posted before logging and may be null when the exception carries
            // none.
            error.postValue(it.message)
            logError("Speeder bindDevices ${it.message}")
        })
    }
}
