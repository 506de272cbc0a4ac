/*
 * Checks once per call for upgrade info and posts the response data, possibly null, to
 * upgradeResult.
 */
package app.ui.main

import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launchSafely
import app.util.logError
import com.talradex.quickback.model.UpgradeResult

class MainViewModel : BaseViewModel() {
    val upgradeResult: MutableLiveData<UpgradeResult?> = MutableLiveData<UpgradeResult?>()

    fun checkUpgrade() {
        launchSafely({
            val upgradeInfoModel = ApiService.getInstance().getUpgradeInfo()
            upgradeResult.postValue(upgradeInfoModel.data)
        }, {
            logError("checkUpgrade " + it.message)
        })
    }
}
