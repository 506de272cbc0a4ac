package app.addapp

import android.os.Build
import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchRequest
import app.util.DeviceInfo
import app.util.logError
import com.talradex.quickback.model.PackageList

class AddAppViewModel : BaseViewModel() {
    val packageListLiveData = MutableLiveData<PackageList?>()
    val devicesLiveData = MutableLiveData<Any?>()

    /**
     * Registers this device using its build properties and DeviceInfo.imei().
     */
    fun bindDevices() {
        launchRequest({
            val ret = ApiService.get().registerDevice(
                mapOf(
                    "os_type" to 1,
                    "device_brand" to Build.PRODUCT,
                    "device_name" to Build.DEVICE,
                    "imei" to DeviceInfo.imei(),
                    "device_model" to Build.MODEL,
                    "system" to Build.DISPLAY
                )
            ).data
            // postValue can be called from any thread. On failure the error is only logged and
            // observers get no value.
            devicesLiveData.postValue(ret)
        }, {
            logError("Speeder bindDevices ${it.message}")
        })
    }

    fun fetchData() {
        launchRequest({
            val packageList = ApiService.get().getPackageList().data
            // The payload may be null. Observers receive whatever data holds.
            packageListLiveData.postValue(packageList)
        }, {
            logError("Home getPackageList() ${it.message}")
        })
    }
}
