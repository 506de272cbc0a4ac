/*
 * Requests payment for one order by id and posts the response's data to orderPayResult for
 * observers; the error handler passed to launchSafely only logs the message.
 */
package app.order.adapter.tab

import androidx.lifecycle.MutableLiveData
import com.talradex.quickback.model.OrderPayResult
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchSafely
import app.util.logError

class OrderDetailViewModel: BaseViewModel() {
    val orderPayResult  = MutableLiveData<OrderPayResult>()
    /**
     * 请求订单支付，结果发布到 orderPayResult
     */
    fun payOrder(orderId: Int) {
        launchSafely({
            val payResult = ApiService.getInstance().getOrderPayment(orderId).data
            orderPayResult.postValue(payResult)
        }, { e ->
            logError("payOrder ${e.message}")
        }
        )
    }

}
