/*
 * Registers this device with the server by sending a fixed OS type, build identifiers and an IMEI,
 * then posts the response data to bindResult; failures are only logged, so observers get no
 * signal.
 */
package app.search

import android.os.Build
import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launch
import app.util.DeviceInfo
import app.util.logError

class SearchServiceViewModel : BaseViewModel() {
    val bindResult = MutableLiveData<Any>()

    fun bindDevices() {
        launch({
            // os_type is always 1; the brand comes from Build.PRODUCT, the name from Build.DEVICE
            // and the system string from Build.DISPLAY.
            val params = mapOf(
                "os_type" to 1,
                "device_brand" to Build.PRODUCT,
                "device_name" to Build.DEVICE,
                "imei" to DeviceInfo.getImei(),
                "device_model" to Build.MODEL,
                "system" to Build.DISPLAY
            )
            val result = ApiService.getInstance().registerDevice(params)
            bindResult.postValue(result.data)
        }, {
            logError("Speeder bindDevices ${it.message}")
        })
    }
}
