/*
 * Sends a login request built from optional credentials plus a device description and publishes
 * the outcome through two LiveData fields. Every response goes to loginResult; code 0 with a
 * non-empty token stores the token and org id, then posts a login event, while code 10001 posts
 * the server message to errorMessage. Analytics record success whenever a non-empty token returns
 * and failure on HTTP errors.
 */
package app.login

import android.os.Build
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.launch
import app.util.Crypto
import app.util.DeviceInfo
import app.util.logError
import app.util.trackEvent
import app.util.trackGaEvent
import com.google.gson.JsonObject
import com.talradex.quickback.MyApplication
import com.talradex.quickback.model.BaseModel
import com.talradex.quickback.model.LoginBean
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogin
import org.greenrobot.eventbus.EventBus
import retrofit2.HttpException

class LoginViewModel : BaseViewModel() {
	val loginResult = MutableLiveData<BaseModel<LoginBean>>()
	val errorMessage = MutableLiveData<String>()

	fun requestLogin(
			type: Int? = null,
			countryCode: String? = null,
			mobile: String? = null,
			email: String? = null,
			password: String? = null,
			mobileCode: String? = null,
			emailCode: String? = null,
			orgId: String? = null,
			accessToken: String? = null,
			openId: String? = null) {
		launch({
			// The Bluetooth name is read only up to SDK 31; on newer versions it is empty.
			val bluetoothName =
				if (Build.VERSION.SDK_INT <= 31) Settings.Secure.getString(MyApplication.appContext.contentResolver, "bluetooth_name") else ""
			val deviceInfo = JsonObject()
			deviceInfo.addProperty("imei", DeviceInfo.DeviceIdProvider.deviceId)
			// For example, brand "Acme", model "X1" and an empty Bluetooth name give "Acme X1/".
			deviceInfo.addProperty("device_model", Build.BRAND + " " + Build.MODEL + "/" + bluetoothName)
			deviceInfo.addProperty("os_type", "1")
			// Absent arguments stay null in the map, and a null password is encrypted as an empty
			// string.
			val params = mapOf(
					"type" to type,
					"country_code" to countryCode,
					"mobile" to mobile,
					"email" to email,
					"password" to Crypto.encrypt(password ?: ""),
					"mobile_code" to mobileCode,
					"email_code" to emailCode,
					"org_id" to orgId,
					"device_info" to deviceInfo,
					"access_token" to accessToken,
					"openid" to openId,
			)
			val result = ApiService.getInstance().login(params)
			// The response is posted before its code is checked, so observers also receive error
			// responses.
			loginResult.postValue(result)
			when (result.code) {
				// The emptiness check is what makes the !! on the token below hold.
				0 -> if (!result.data?.token.isNullOrEmpty()) {
					launch {
						User.setLoginToken(result.data?.token!!)
						User.setOrgId(result.data?.user?.org_id!!)
						EventBus.getDefault().post(UserEventLogin())
					}
				}
				10001 -> errorMessage.postValue(result.message)
			}
			// Success tracking depends only on the token, not on the response code.
			result.data?.token?.let { if (it.isNotEmpty()) {
				MyApplication.appContext.trackEvent("login-outcome", mapOf("outcome" to "success"))
				MyApplication.appContext.trackGaEvent(mapOf("eventCategory" to "login-outcome", "eventAction" to "success"))
			} }
		}, { throwable ->
			// Every failure posts an empty message (the launcher has shown the error); only HTTP
			// errors track a failure.
			errorMessage.postValue("")
			// Non-HTTP failures still post the empty message and are logged, but are not tracked.
			if (throwable is HttpException) {
				MyApplication.appContext.trackEvent("login-outcome", mapOf("outcome" to "fail"))
				MyApplication.appContext.trackGaEvent(mapOf("eventCategory" to "login-outcome", "eventAction" to "fail"))
			}
			logError("login " + throwable.message)
		})
	}
}
