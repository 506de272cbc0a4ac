/*
 * Fetches ads and pay packages from ApiService and posts each result into its own LiveData for a
 * screen to observe.
 */
package app.pay

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchSafely
import app.util.logError
import com.talradex.quickback.model.AdsItem
import com.talradex.quickback.model.PayPackage

class MemberViewModel : BaseViewModel() {

    /**
     * Gets the items of the package response, or null when the response carries no data.
     */
    val payPackages = MutableLiveData<List<PayPackage>?>()
    /**
     * Only loadCardTypeList fills this. Ad failures are just logged, and an exception without a
     * message posts null.
     */
    val errorMessage = MutableLiveData<Any?>()
    val ads = MutableLiveData<List<AdsItem>?>()
    /**
     * Posts the response data as given, null included; on failure ads keeps its previous value.
     */
    fun loadAds() {
        launchSafely(
            block = {
                val listModel = ApiService.getInstance().getAds()
                ads.postValue(listModel.data)
            },
            onError = {
                logError("Home getPics error ${it.message}")
            }
        )
    }

    fun loadCardTypeList() {
        launchSafely(
            block = {
                val vipModel = ApiService.getInstance().getPayPackages()
                val packageList = vipModel.data
                payPackages.postValue(packageList?.items)
            },
            onError = {
                errorMessage.postValue(it.message)
                logError("getCardTypeList ${it.message}")
            }
        )
    }
}
