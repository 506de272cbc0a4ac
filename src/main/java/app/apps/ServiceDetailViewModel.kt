/*
 * Fetches the ads for a given placement from the API and publishes them to observers through
 * adsData; a failed request is only logged.
 */
package app.apps

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launch
import app.util.logError
import com.talradex.quickback.model.AdsBean

class ServiceDetailViewModel : BaseViewModel() {
    val adsData = MutableLiveData<AdsBean>()
    fun getAdsList(placeId: Int) {
        launch({
            // postValue hands the value to the main thread, so this is valid from whatever thread
            // launch runs the block on.
            adsData.postValue(ApiService.getInstance().getAdsByPlace(placeId).data)
        }, {
            logError("Home getAdsList ${it.message}")
        })
    }
}
