/*
 * Fetches the user's resources from ApiService and publishes the response's data through the
 * userResources LiveData; the error handler passed to launchSafely logs the error message.
 */
package app.order.adapter

import androidx.lifecycle.MutableLiveData
import com.talradex.quickback.model.UserResources
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchSafely
import app.util.logError

class MyServiceModel:BaseViewModel() {
    var userResources = MutableLiveData<UserResources>()
    fun upData() {
        launchSafely({
            val userResourcesResponse = ApiService.getInstance().getUserResources()
            val userResources = userResourcesResponse.data
            // postValue can be called from a non-main thread, and observers receive the value
            // later on the main thread.
            this.userResources.postValue(userResources)
        }, { e ->
            logError("getUserResources() ${e.message}")
            }
            )
    }
    fun release() {
    }
}
