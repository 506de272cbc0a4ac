/*
 * Adds one app to the user's list on the server and loads today's hot app names, publishing each
 * outcome through its own LiveData.
 */
package app.search

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launch

class SearchAppViewModel : BaseViewModel() {
    val addResult = MutableLiveData<Int>()
    val hotAppNames = MutableLiveData<List<String>>()

    fun addUserApps(appId: Int, result: Int) {
        launch {
            // The single id is sent as a one-element int array under app_ids; the posted result is
            // the caller's value, not the server's response.
            ApiService.getInstance().createUserApp(mapOf("app_ids" to intArrayOf(appId)))
            addResult.postValue(result)
        }
    }

    fun getHotApps() {
        launch {
            val apps = ApiService.getInstance().getTodayHotApps().data
            // When data is null, null is posted rather than an empty list.
            hotAppNames.postValue(apps?.map { it.name }?.toList())
        }
    }
}
