/*
 * Base ViewModel that loads the current user through launch and publishes either the user or the
 * error message as LiveData.
 */
package app.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.api.ApiService
import app.util.DeviceIdProvider
import app.util.logError
import com.talradex.quickback.model.User

open class BaseViewModel : ViewModel() {

    val userLiveData = MutableLiveData<User>()
    val errorLiveData = MutableLiveData<Any>()
    fun fetchUserInfo() {
        launch({
            ApiService.getInstance()
                .getUserInfo(DeviceIdProvider.getDeviceId() ?: "")
                .also { response ->
                    response.data?.let {
                        // postValue is used because the block runs off the main thread. A response
                        // whose data is null posts nothing.
                        userLiveData.postValue(response.data)
                    }
                }
        }, {
            errorLiveData.postValue(it.message)
            logError("Speeder fetchUserInfo err:${it.message}")
        })
    }

}
