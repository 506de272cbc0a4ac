/*
 * Loads recharge records in pages of pageSize. refreshRecharge restarts at page 1 and posts to
 * rechargeRecords, while loadMoreRecharge moves to the next page and posts to moreRechargeRecords
 * so the UI can tell replacement from appending. Both error handlers post the message to
 * errorMessage.
 */
package app.order.adapter.tab

import androidx.lifecycle.MutableLiveData
import com.talradex.quickback.model.RechargeRecord
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchSafely
import app.util.logError

class OrderRecordViewModel: BaseViewModel() {
    val rechargeRecords: MutableLiveData<List<RechargeRecord>>  = MutableLiveData()
    val moreRechargeRecords: MutableLiveData<List<RechargeRecord>>  =MutableLiveData()
    val errorMessage = MutableLiveData<Any>()
    var page = 1
    var pageSize = 10
     fun loadMoreRecharge() {
        launchSafely({
            // The page is advanced before the request, and the error handler steps it back, so a
            // failed load asks for the same page next time. For example, if page 3 fails, page
            // returns to 2 and the next call requests 3 again.
            page++

            var orderRecord =  ApiService.getInstance().getRechargeRecords(page, pageSize).data
            moreRechargeRecords.postValue(orderRecord?.items)
        }, { e ->
            page--
            logError("OrderRecord loadMoreRecharge() error:${e.message}")
            errorMessage.postValue(e.message)
        })
    }
    fun refreshRecharge() {
        launchSafely({
        page = 1
        var orderRecord =  ApiService.getInstance().getRechargeRecords(page, pageSize).data
        rechargeRecords.postValue(orderRecord?.items)
        }, { e ->
            logError("OrderRecord refreshRecharge() error:${e.message}")
            errorMessage.postValue(e.message)
        })
    }

}
