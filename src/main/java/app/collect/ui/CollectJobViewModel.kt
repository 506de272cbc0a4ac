/*
 * Holds the job list for a collection screen and sends the member's chosen job id; each network
 * call runs through launchRequest, which routes any exception to the error lambda, where it is
 * only logged.
 */
package app.collect.ui

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchRequest
import app.util.logError
import com.talradex.quickback.model.JobBean

/**
 * 收集任职信息 viewModel
 */
class CollectJobViewModel : BaseViewModel() {

    /**
     * Set only on a successful fetch; a failed request leaves the previous value unchanged.
     */
    val jobs = MutableLiveData<List<JobBean>>()

    /**
     * 获取任职信息
     */
    fun loadJobs() {
        launchRequest({
            jobs.postValue(ApiService.getInstance().getJobs().data)
        }, { e ->
            logError("CollectJob getJobs() error ${e.message}")
        })
    }

    /**
     * 更新会员任职信息
     */
    fun updateMemberDetails(id: Int?) {
        launchRequest({
            // A null id still sends the "job_ids" key, with a null value, rather than leaving the
            // key out.
            ApiService.getInstance().updateMemberDetails(mapOf("job_ids" to id?.let { intArrayOf(it) }))
        }, { e ->
            logError("CollectJob updateMemberDetails() error ${e.message}")
        })
    }
}
