/*
 * Wraps a set of backend calls and turns each result into a LiveData update for observers. Every
 * public method hands launch a pair of lambdas. The first calls the ApiService singleton and posts
 * the response, and the optional second logs the failure, with some methods also posting its
 * message to an error LiveData. updateUserInfo and loadUserInfo also write the fetched user into
 * the shared User store before posting it. Values set with postValue reach observers on the main
 * thread, and quick repeated posts may collapse into the last one.
 */
package app.home

import android.os.Build
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launch
import app.util.DeviceInfo
import app.util.logError
import com.talradex.quickback.MyApplication
import com.talradex.quickback.model.AdsItem
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.PackageBean
import com.talradex.quickback.model.ShareInfo
import com.talradex.quickback.model.User
import com.google.gson.JsonArray
import org.json.JSONObject

class IndexViewModel : BaseViewModel() {

    val packageList2 = MutableLiveData<List<PackageBean>>()
    /**
     * Each error LiveData here holds only the failure's message, which may be null, typed as Any.
     */
    val packageListError = MutableLiveData<Any>()
    val deviceList = MutableLiveData<Any>()
    val bindDevicesError = MutableLiveData<Any>()
    val user = MutableLiveData<User>()
    val userApps = MutableLiveData<List<AppBean>>()
    val unreadCount = MutableLiveData<Int>()
    val shareInfo = MutableLiveData<ShareInfo>()
    /**
     * Echoes back the caller's position argument, not anything returned by the server.
     */
    val addAppResult = MutableLiveData<Int>()
    val ads = MutableLiveData<List<AdsItem>?>()

    val compareResult = MutableLiveData<List<AppBean>>()
    val compareError = MutableLiveData<Any>()

    /**
     * Receives the whole response object rather than its data field.
     */
    val batchAppsResult = MutableLiveData<Any>()
    val addBatchError = MutableLiveData<Any>()

    // The drawer's user (user itself carries the speed-up chain) and updateUserInfo's failures.
    val userInfo = MutableLiveData<User>()
    val userError = MutableLiveData<Any>()

    //    获取包名列表
    fun fetchData() {
        launch(
            {
                val resultList = ApiService.getInstance().getV2Apps()
                packageList2.postValue(resultList.data)
            },
            {
                logError("Home getPackageList() error ${it.message}")
                packageListError.postValue(it.message)
            }
        )
    }

    //绑定设备
    fun bindDevices() {
        launch(
            {
                // The Bluetooth device name is only read up to Android 12
                val bluetoothName = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                    Settings.Secure.getString(MyApplication.getApp().contentResolver, "bluetooth_name")
                } else {
                    ""
                }
                val deviceInfo = mapOf(
                    "os_type" to 1,
                    "device_brand" to Build.PRODUCT,
                    "device_name" to Build.DEVICE,
                    "imei" to DeviceInfo.IMEI,
                    "device_model" to Build.BRAND + " " + Build.MODEL + "/" + bluetoothName,
                    "system" to Build.DISPLAY
                )
                val response = ApiService.getInstance().registerDevice(deviceInfo)
                deviceList.postValue(response.data)
            },
            {
                bindDevicesError.postValue(it.message)
                logError("Speeder bindDevices ${it.message}")
            }
        )
    }

    fun updateUserInfo() {
        launch(
            {
                // A null IMEI is replaced by the fixed literal "??", while loadUserInfo passes
                // IMEI unchanged.
                val response = ApiService.getInstance().getUserInfo(DeviceInfo.IMEI ?: "??")
                val u = response.data
                // With null data nothing is stored or posted, and the error lambda is not reached,
                // so observers of user and userError see no change.
                if (u != null) {
                    User.setUser(u)
                    // The org id is saved only when both org and its id are non-null, otherwise
                    // setOrgId is not called.
                    u.org?.id?.let { User.setOrgId(it) }
                    user.postValue(u)
                }
            },
            {
                logError("Home updateUserInfo() error ${it.message}")
                userError.postValue(it.message)
            }
        )
    }

    fun loadUserApps() {
        launch(
            {
                val result = ApiService.getInstance().getUserApps()
                userApps.postValue(result.data)
            },
            {
                logError("Home getUserApps() error ${it.message}")
            }
        )
    }

    fun loadUnreadCount() {
        launch(
            {
                val result = ApiService.getInstance().getUnreadNotificationCount()
                // The data is turned back into a string and parsed with org.json. optInt yields 0
                // when count is absent, so {"count":5} posts 5 and {} posts 0. A body that is not
                // a JSON object makes the JSONObject constructor throw.
                val count = JSONObject(result.data.toString()).optInt("count")
                unreadCount.postValue(count)
            },
            {
                logError("Home getUnread() error ${it.message}")
            }
        )
    }

    fun addUserApp(appId: Int, position: Int) {
        launch(
            {
                // Uses the same endpoint as addUserBatchApps, with a one-element array.
                val body = mapOf("app_ids" to intArrayOf(appId))
                ApiService.getInstance().createUserApp(body)
                // Posted only after createUserApp returns without throwing, and with no error
                // lambda a failure posts nothing.
                addAppResult.postValue(position)
            }
        )
    }

    fun deleteUserApps(appId: Int?) {
        launch(
            {
                // A null appId sends app_ids mapped to null instead of an array.
                val body = mapOf("app_ids" to appId?.let { intArrayOf(it) })
                // Nothing is posted on success, so observers learn of the deletion only by
                // reloading.
                ApiService.getInstance().deleteUserApp(body)
            },
            {
                logError("Home deleteUserApps() error ${it.message}")

            }
        )
    }

    fun compareApps(jsonArray: JsonArray) {
        launch(
            {
                val result = ApiService.getInstance().compareApps(jsonArray)
                compareResult.postValue(result.data)
            },
            {
                logError("Home compareApps error ${it.message}")
                compareError.postValue(it.message)
            }
        )
    }

    fun addUserBatchApps(appIds: IntArray) {
        launch(
            {
                val body = mapOf("app_ids" to appIds)
                val response = ApiService.getInstance().createUserApp(body)
                // Posts the full response, unlike the other methods, which post only .data.
                batchAppsResult.postValue(response)
            },
            {
                logError("Home addUserBatchApps error ${it.message}")
                addBatchError.postValue(it.message)
            }
        )
    }

    fun loadAds() {
        launch(
            {
                val response = ApiService.getInstance().getAds()
                ads.postValue(response.data)
            },
            {
                logError("Home getPics error ${it.message}")
            }
        )
    }

    fun loadShareInfo() {
        launch(
            {
                val response = ApiService.getInstance().getShareInfo()
                shareInfo.postValue(response.data)
            },
            {
                logError("shareInfo() error ${it.message}")
            }
        )
    }

    /** Loads the user, stores it (with its org id) and posts it to userInfo. */
    fun loadUserInfo() {
        launch(
            {
                val u = ApiService.getInstance().getUserInfo(DeviceInfo.IMEI).data
                if (u != null) {
                    User.setUser(u)
                    u.org?.id?.let { User.setOrgId(it) }
                    // This posts to userInfo, not user, so observers of user are not notified,
                    // even though the shared User store changes. Failures here only log and never
                    // reach userError.
                    userInfo.postValue(u)
                }
            },
            {
                logError("Home loadUserInfo() error ${it.message}")
            }
        )
    }
}
