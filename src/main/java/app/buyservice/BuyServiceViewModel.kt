/*
 * Creates purchase orders and fetches payment details through ApiService, running each request
 * inside launchSafely with a success block and an error block. Observers get the results through
 * LiveData: a created order goes to orderRecord, payment data goes to orderPayResult, and any
 * failure message goes to status.
 */
package app.buyservice

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchSafely
import app.util.logError
import com.talradex.quickback.model.OrderPayResult
import com.talradex.quickback.model.OrderRecord
import com.google.gson.JsonArray

class BuyServiceViewModel : BaseViewModel() {
    val orderRecord = MutableLiveData<OrderRecord>()
    val orderPayResult = MutableLiveData<OrderPayResult>()
    var status = MutableLiveData<Any?>()

    fun orderProcess(
        appPackageId: List<Int>,
        devices: JsonArray,
        cardTypeId: Int,
        payment: Double,
        orderType: Int
    ) {
        launchSafely({
            // LinkedHashMap keeps the keys in the order they are inserted below.
            val request: LinkedHashMap<String, Any> = LinkedHashMap()
            // Only the first id is checked, so [0, 5] omits app_packages entirely while [5, 0]
            // sends both ids.
            if (appPackageId.isNotEmpty() && appPackageId[0] != 0) {
                request["app_packages"] = appPackageId
            }

            // An empty device array leaves os_types out of the request.
            if (devices.size() > 0) {
                request["os_types"] = devices
            }

            // A zero id leaves card_type_id out entirely; money and type below are always
            // sent.
            if (cardTypeId != 0) {
                request["card_type_id"] = cardTypeId
            }
            request["money"] = payment
            request["type"] = orderType
            val data = ApiService.getInstance().createUserOrder(request)
            // postValue can be called from any thread and delivers the value to observers on the
            // main thread.
            orderRecord.postValue(data.data)
        }, {
            // The message may be null, which status accepts because it is typed Any?.
            status.postValue(it.message)
            logError("createOrder ${it.message}")
        })
    }

    fun payOrder(orderId: Int) {
        launchSafely({
            val data = ApiService.getInstance().getOrderPayment(orderId)
            orderPayResult.postValue(data.data)
        }, {
            status.postValue(it.message)
            logError("payOrder ${it.message}")
        })
    }
}
