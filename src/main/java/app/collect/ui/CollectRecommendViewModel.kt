/*
 * Loads recommended apps and adds one to the user's apps, reporting through LiveData that the
 * fragment observes. A failed request is only logged, so no LiveData changes and the UI gets no
 * signal.
 */
package app.collect.ui

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchRequest
import app.util.logError
import com.talradex.quickback.model.AppBean

/**
 * 收集推荐应用页面 viewModel
 */
class CollectRecommendViewModel : BaseViewModel() {

    val recommendedApps = MutableLiveData<List<AppBean>>()

    /**
     * Carries the adapter position, not the app id, so the observer can update that exact row.
     */
    val addResult = MutableLiveData<Int>()

    /**
     * 根据对应的id添加我的APP，并通知UI返回位置
     */
    fun addUserApps(id: Int, position: Int) {
        launchRequest({
            ApiService.getInstance().createUserApp(mapOf("app_ids" to intArrayOf(id)))
            // Posted only after createUserApp returns without throwing, so the position means the
            // server call succeeded.
            addResult.postValue(position)
        }, { e ->
            logError("CollectRecommend addUserApps() error ${e.message}")
        })
    }

    /**
     * 获取“推荐APP”的列表
     */
    fun fetchRecommendedApps() {
        launchRequest({
            recommendedApps.postValue(ApiService.getInstance().getRecommendApps().data)
        }, { e ->
            logError("CollectRecommend getRecommendApps() ${e.message}")
        })
    }
}
