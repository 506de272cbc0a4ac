/*
 * Loads the pay packages for type "2" from ApiService and publishes them as a list in payPackages,
 * while failures are only logged.
 */
package app.evlevan

import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchSafely
import app.util.logError
import com.talradex.quickback.model.PayPackage

class EvleVanViewModel : BaseViewModel() {
    var payPackages = MutableLiveData<MutableList<PayPackage>>()


    fun fetchData() {
        var itemList = arrayListOf<PayPackage>()
        launchSafely( {
            val data = ApiService.getInstance().getPayPackages("2")
            Log.i("agotoz", "recharge package:" + data.message)
            // The non-null assertion throws when data or items is null, so nothing is posted in
            // that case.
            itemList.addAll(data.data?.items!!)
            payPackages.postValue(itemList)
        }, {
            logError("  " + it.message)
        })
    }
}
