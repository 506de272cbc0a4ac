/*
 * Loads data for the add-app screen through ApiService and passes the results to the UI as
 * LiveData. bindDevices registers this device, using build fields and an identifier from
 * DeviceInfo, and posts the response data to devicesLiveData. fetchData posts the package list to
 * packageListLiveData. For both requests, the failure block only logs the error message.
 */
package app.addapp

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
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

    fun bindDevices() {
        launchRequest({
            val ret = ApiService.getInstance().registerDevice(
                mapOf(
                    "os_type" to 1,
                    "device_brand" to Build.PRODUCT,
                    "device_name" to Build.DEVICE,
                    "imei" to DeviceInfo.imei(),
                    "device_model" to Build.MODEL,
                    "system" to Build.DISPLAY
                )
            ).data
            // postValue can be called from any thread, and the value reaches observers on the main
            // thread.
            devicesLiveData.postValue(ret)
        }, {
            logError("Speeder bindDevices ${it.message}")
        })
    }

    fun fetchData() {
        launchRequest({
            val packageList = ApiService.getInstance().getPackageList().data
            // A null data field is posted as it is; packageListData keeps it from its own
            // observers.
            packageListLiveData.postValue(packageList)
        }, {
            logError("Home getPackageList() ${it.message}")
        })
    }

    // The package list as the add-app screen observes it. A null package list is not passed on.
    fun packageListData(): LiveData<PackageList> =
        MediatorLiveData<PackageList>().apply { addSource(packageListLiveData) { if (it != null) value = it } }
}
