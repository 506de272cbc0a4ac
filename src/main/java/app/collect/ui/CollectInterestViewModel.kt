/*
 * Fetches the interest list and publishes it through LiveData, and uploads the chosen interest
 * ids. Both calls run through launch, and their errors are only logged.
 */
package app.collect.ui

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launch
import app.util.logError
import com.talradex.quickback.model.InterestsBean

class CollectInterestViewModel : BaseViewModel() {
    /**
     * Stays private, and the fragments reach it only through getInterests.
     */
    private val interests = MutableLiveData<List<InterestsBean>>()

    fun loadInterests() {
        // postValue can be called from any thread. After a failure the previous list stays in
        // place.
        launch(
            block = {
                interests.postValue(ApiService.getInstance().getInterests().data)
            },
            onError = {
                logError("CollectInterest getInterests() error ${it.message}")
            }
        )
    }

    fun getInterests(): MutableLiveData<List<InterestsBean>> {
        return interests
    }

    fun updateMemberDetails(ids: IntArray?) {
        // The ids are sent under the key "interest_ids". A null array is passed into the map
        // unchanged.
        launch(
            block = {
                val map = mapOf("interest_ids" to ids)
                ApiService.getInstance().updateMemberDetails(map)
            },
            onError = {
                logError("CollectInterest updateMemberDetails() error ${it.message}")
            }
        )
    }
}
