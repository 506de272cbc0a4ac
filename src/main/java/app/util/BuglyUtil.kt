/*
 * Sets up crash reporting through the CrashReport library and sends caught exceptions to it with
 * extra user data. init must run before postException. It fills a UserStrategy with channel,
 * package, version, device id and model, and sets a server URL when the backend has one.
 * postException runs in a coroutine: it fetches a JSON reply, copies two of its fields into user
 * data, adds the message and username, then posts the throwable.
 */
package app.util

import android.content.Context
import android.os.Build
import app.base.launchSafely
import app.config.AppConfig
import app.net.RetrofitClient
import com.talradex.quickback.MyApplication
import com.talradex.quickback.model.User
import com.tencent.bugly.crashreport.CrashReport
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object BuglyUtil {
    val instance: BuglyUtil get() = this

    /**
     * CrashReport初始化
     */
    fun init(context: Context) {
        val strategy = CrashReport.UserStrategy(context)
        strategy.appChannel = AppConfig.instance.getAppName()
        strategy.appPackageName = context.packageName
        strategy.appVersion = getAppVersionName(context)
        strategy.deviceID = DeviceIdProvider.getDeviceId()
        strategy.deviceModel = Build.BRAND + " " + Build.MODEL
        // Records ANR traces as well as crashes.
        strategy.isEnableCatchAnrTrace = true

        // 初始化Bugly
        RetrofitClient.backendUrl()?.let { CrashReport.setServerUrl(it) }
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy)
    }

    /**
     *  GET 请求，失败时返回null
     */
    private fun httpGet(url: String): String? {
        // Any exception, such as a network error, or a missing body leaves this null, so callers
        // need only one null check.
        var result: String? = null
        try {
            val client = RetrofitClient.plainClient()
            val JSON = "appliction/json; charset=utf-8".toMediaType()
            val request = Request.Builder()
                .get()
                .url(url)
                .build()
            // execute() blocks until the reply arrives, and the whole body is read into memory.
            val body = client.newCall(request).execute().body?.bytes()
            body?.let {
                val string = String(body, Charsets.UTF_8)
            }
            result = body?.let {
                String(body, Charsets.UTF_8)
            }
        } catch (e: java.lang.Exception) {

        }
        return result
    }

    /**
     * Returns at once; the lookup and the report run later inside launchSafely.
     */
    fun postException(throwable: Throwable, errorMsg: String) {
        launchSafely {
            val text = httpGet("https://gamematrix.qq.com/sdk/v2/get_gateway")
            // Skipped on failure or a reply that is not JSON (an empty one, an error page);
            // optString yields an empty string for missing fields.
            if (!text.isNullOrEmpty() && runCatching { JSONObject(text) }.isSuccess) {
                val province = JSONObject(text).optString("province")
                val client_ip = JSONObject(text).optString("client_ip")
                userData("province", province)
                userData("client_ip", client_ip)
            }
            // Runs even when the lookup fails, so every report carries the message and username.
            userData("errorMsg", errorMsg)
            userData("username", User.user.username)
            CrashReport.postCatchedException(throwable)
        }
    }

    /**
     * Uses the application context, so callers need no context of their own.
     */
    private fun userData(key: String, value: String) {
        CrashReport.putUserData(MyApplication.appContext, key, value)
    }
}
