/*
 * Runs the recommendation calls in coroutines through BaseViewModel's launch and posts their
 * results to LiveData that the fragment observes.
 */
package app.recommend.adapter

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launch
import com.talradex.quickback.model.AppBean

class RecommendViewModel : BaseViewModel() {

    private val appsLiveData: MutableLiveData<List<AppBean>> = MutableLiveData()

    val apps: MutableLiveData<List<AppBean>>
        get() = appsLiveData

    // return index of adapter position
    private val addResultLiveData: MutableLiveData<Int> = MutableLiveData()

    val addResult: MutableLiveData<Int>
        get() = addResultLiveData

    fun addUserApp(appId: Int, position: Int) {
        launch({
            // The request carries an id array holding just this one id; the position is posted
            // only if createUserApp returns without throwing.
            val param = mapOf("app_ids" to intArrayOf(appId))
            ApiService.getInstance().createUserApp(param)
            addResultLiveData.postValue(position)
        })
    }

    fun loadEveryoneApps() {
        launch({
            val apps = ApiService.getInstance().getEveryoneApps()
            appsLiveData.postValue(apps.data)
        })
    }
}
