/*
 * Sends registration, login and verification-code requests, each through BaseViewModel's request
 * helper with a success block and a failure block. Each call builds a parameter map, calls the
 * ApiService singleton and posts the response body to one of the LiveData fields, while every
 * failure is posted to the shared errorResult. Passwords go through Crypto.encrypt before sending.
 * Register and login also send an outcome event to both trackEvent and trackGaEvent. A successful
 * login stores the token and org id in User and then posts UserEventLogin on the default EventBus.
 */
package app.industry

import android.os.Build
import android.provider.Settings
import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.base.BaseViewModel
import app.base.request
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

class RegisterViewModel : BaseViewModel() {

    /**
     * Shared by requestEmailVerifyCode and requestVerifyCode, so an observer cannot tell from the
     * value alone which code request produced it.
     */
    val verifyCodeResult = MutableLiveData<BaseModel<Any>>()

    /**
     * Typed as Any and filled with the Throwable passed to a failure block.
     */
    val errorResult = MutableLiveData<Any>()

    /**
     * Gets the register response whatever its code, so observers must check the code themselves.
     */
    val infoResult = MutableLiveData<BaseModel<HashMap<String, String>>>()

    val loginResult = MutableLiveData<BaseModel<LoginBean>>()

    @Suppress("UNCHECKED_CAST")
    fun register(
        type: Int,
        countryCode: String? = null,
        mobile: String? = null,
        password: String,
        mobileCode: String? = null,
        email: String? = null,
        emailCode: String? = null,
        orgId: String? = null,
        inviteCode: String? = null,
    ) {
        // Optional arguments left out are still put in the map as keys with null values, and the
        // password is encrypted before the map is built.
        request({
            val base = ApiService.getInstance()
                .register(
                    mapOf(
                        "type" to type,
                        "country_code" to countryCode,
                        "mobile" to mobile,
                        "password" to Crypto.encrypt(password),
                        "mobile_code" to mobileCode,
                        "email" to email,
                        "email_code" to emailCode,
                        "org_id" to orgId,
                        "invite_code" to inviteCode,
                    ))
            infoResult.postValue(base)
            // A nonzero code in the body is tracked as a failed registration.
            val outcome = if (base.code == 0) "success" else "fail"
            MyApplication.appContext.trackEvent("register-outcome", mapOf("outcome" to outcome))
            MyApplication.appContext.trackGaEvent(
                mutableMapOf("eventCategory" to "register-outcome", "eventAction" to outcome),
            )
        }, {
            // Only an HttpException is tracked as a failed registration; every failure is posted.
            if (it is HttpException) {
                MyApplication.appContext.trackEvent("register-outcome", mapOf("outcome" to "fail"))
                MyApplication.appContext.trackGaEvent(
                    mutableMapOf("eventCategory" to "register-outcome", "eventAction" to "fail"),
                )
            }
            logError("login ${it.message}")
            errorResult.postValue(it)
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun requestEmailVerifyCode(
        email: String,
        type: String,
        ticket: String,
        randStr: String,
    ) {
        request({
            val base = ApiService.getInstance()
                .getEmailCode(
                    mapOf("email" to email, "type" to type, "ticket" to ticket, "rand_str" to randStr),
                )
            // The body is posted as it arrives, with no check of its code and no tracking.
            verifyCodeResult.postValue(base)
        }, {
            logError("requestVerifyCode ${it.message}")
            // The code requests, register and login all post their failures to errorResult.
            errorResult.postValue(it)
        })
    }

    /**
     * Unlike register, every parameter is optional, and a null password is replaced by an empty
     * string before encryption.
     */
    @Suppress("UNCHECKED_CAST")
    fun requestLogin(
        type: Int? = null,
        countryCode: String? = null,
        mobile: String? = null,
        email: String? = null,
        password: String? = null,
        mobileCode: String? = null,
        emailCode: String? = null,
        orgId: String? = null,
    ) {
        request({
            // The bluetooth name is only read on Android 12 and below
            val bluetoothName = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
                Settings.Secure.getString(
                    MyApplication.appContext.contentResolver,
                    "bluetooth_name",
                )
            } else {
                ""
            }
            // Sent as a nested JsonObject under "device_info". For example, brand "acme", model
            // "X1" and bluetooth name "Den" give device_model "acme X1/Den". Above Android 12 the
            // same device gives "acme X1/".
            val deviceInfo = JsonObject().apply {
                addProperty("imei", DeviceInfo.DeviceIdProvider.getImei())
                addProperty("device_model", Build.BRAND + " " + Build.MODEL + "/" + bluetoothName)
                addProperty("os_type", "1")
            }
            val base = ApiService.getInstance()
                .login(
                    mapOf(
                        "type" to type,
                        "country_code" to countryCode,
                        "mobile" to mobile,
                        "email" to email,
                        "password" to Crypto.encrypt(password ?: ""),
                        "mobile_code" to mobileCode,
                        "email_code" to emailCode,
                        "org_id" to orgId,
                        "device_info" to deviceInfo,
                    ))
            // Posted before the code is checked, so observers get the response for both failing
            // and successful codes.
            loginResult.postValue(base)
            // A nonzero code only records a failure and leaves the stored token and org id as they
            // were.
            if (base.code != 0) {
                MyApplication.appContext.trackEvent("login-outcome", mapOf("outcome" to "fail"))
                MyApplication.appContext.trackGaEvent(
                    mutableMapOf("eventCategory" to "login-outcome", "eventAction" to "fail"),
                )
            } else {
                // A zero code requires data.token and data.user.org_id to be non-null. If either
                // is missing, the !! throws a NullPointerException before the login event or
                // success tracking runs.
                User.setLoginToken(base.data?.token!!)
                User.setOrgId(base.data?.user?.org_id!!)
                // Posted only after the token and org id are stored, so subscribers that read User
                // see the new values.
                EventBus.getDefault().post(UserEventLogin())
                MyApplication.appContext.trackEvent("login-outcome", mapOf("outcome" to "success"))
                MyApplication.appContext.trackGaEvent(
                    mutableMapOf("eventCategory" to "login-outcome", "eventAction" to "success"),
                )
            }
        }, {
            // Only HttpException is tracked as a failed outcome. Other throwables go untracked.
            if (it is HttpException) {
                MyApplication.appContext.trackEvent("login-outcome", mapOf("outcome" to "fail"))
                MyApplication.appContext.trackGaEvent(
                    mutableMapOf("eventCategory" to "login-outcome", "eventAction" to "fail"),
                )
            }
            logError("login ${it.message}")
            errorResult.postValue(it)
        })
    }

    /**
     * Follows the same flow as requestEmailVerifyCode, but username is sent under the "mobile" key
     * together with a country code, and the body is posted to the same verifyCodeResult.
     */
    fun requestVerifyCode(username: String, type: String, countryCode: String, ticket: String, randStr: String) {
        request({
            val base = ApiService.getInstance()
                .getMobileCode(
                    mapOf(
                        "mobile" to username,
                        "type" to type,
                        "country_code" to countryCode,
                        "ticket" to ticket,
                        "rand_str" to randStr,
                    ),
                )
            verifyCodeResult.postValue(base)
        }, {
            logError("requestVerifyCode ${it.message}")
            errorResult.postValue(it)
        })
    }
}
