/*
 * Runs work on GlobalScope coroutines and sends every failure through one shared error handler.
 * launch wraps the block in async and catches its exceptions: a CancellationException goes to
 * onCancel, and any other exception moves to the main dispatcher, where onError maps it to a
 * toast, a crash report, or a logout. For code 443 the handler clears the stored user and, if an
 * activity is on top and no login is already showing, posts a logout event and opens
 * LoginActivity.
 */
package app.base

import android.app.Activity
import app.api.ApiException
import app.util.ActivityUtil
import app.util.BuglyUtil
import app.util.logError
import app.util.showToast
import com.google.gson.JsonParseException
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogout
import com.talradex.quickback.ui.login.LoginActivity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import retrofit2.HttpException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * 简化协程开启的方法
 */
fun launch(
    block: suspend () -> Unit,
    onError: (suspend (Exception) -> Unit)? = null,
    onCancel: (suspend (Exception) -> Unit)? = null
): Job = async {
    // Every exception is caught here, so the returned Job always completes normally and never
    // cancels or fails its awaiters.
    try {
        block()
    } catch (e: Exception) {
        when (e) {
            is CancellationException -> onCancel?.invoke(e)
            else -> {
                // The handler runs first and the caller's onError second, so the caller's callback
                // runs after the toast or login redirect. onCancel, by contrast, runs on the
                // background coroutine's thread.
                GlobalScope.launch(Dispatchers.Main) {
                    handleException(e)
                    onError?.invoke(e)
                }
            }
        }
    }
}

private fun handleException(exception: Exception) {
    onError(exception)
}

/**
 * Public, so code outside launch can reuse the same mapping. launch calls it on Dispatchers.Main.
 */
fun onError(exception: Exception) {
    when (exception) {
        is ApiException -> {
            // Only 443 is treated as a logout; any other API code shows the exception's own
            // message.
            when (exception.code) {
                443 -> {
                    // The clear runs in a separate coroutine that is not awaited, so LoginActivity
                    // can open before the stored user is gone.
                    GlobalScope.launch {
                        User.clearLoginUser()
                    }
                    //token失效或未登录
                    var activity: Activity? = null
                    val topActivityHolder = TopActivityHolder.instance()
                    topActivityHolder?.let {
                        activity = it.topActivity()
                    }

                    // The isLoginActive flag lets only the first 443 post the logout event and
                    // open LoginActivity until the flag is reset. With no activity open (in the
                    // background, starting up) only the stored user is cleared.
                    if (activity != null && !LoginActivity.isLoginActive()) {
                        LoginActivity.setLoginActive(true)
                        EventBus.getDefault().post(UserEventLogout())
                        ActivityUtil.startActivityOfClass(activity!!, LoginActivity())
                    }
                }
                else ->
                    showToast(exception.message)

            }
        }
        is HttpException -> {
            // The error body is read once here and shared by the 500, 401 and 422 branches. It is
            // null when there is no response or no body.
            val responseStr =
                exception.response()?.errorBody()?.bytes()?.let { String(it) }

            val code: Int = exception.code()
            when (code) {
                HttpURLConnection.HTTP_SERVER_ERROR -> {//服务器错误 500
                    // A body that is not JSON (an HTML error page, an empty body) shows the HTTP status line.
                    val message = runCatching { JSONObject(responseStr).optString("message") }.getOrElse { exception.message }
                    showToast(message)

                }

                HttpURLConnection.HTTP_UNAUTHORIZED -> {//授权失败 401
                    // For a body like {"message":"bad token"} the toast shows "bad token". A JSON
                    // body without a "message" key shows an empty string, because optString
                    // returns "".
                    val message = runCatching { JSONObject(responseStr).optString("message") }.getOrElse { exception.message }
                    showToast(message)
                }

                // HTTP 443 follows the same logout path as an ApiException with code 443.
                443 -> {
                    //token失效或未登录
                    GlobalScope.launch {
                        User.clearLoginUser()
                    }
                    var activity: Activity? = null
                    val topActivityHolder = TopActivityHolder.instance()
                    topActivityHolder?.let {
                        activity = it.topActivity()
                    }

                    if (activity != null && !LoginActivity.isLoginActive()) {
                        LoginActivity.setLoginActive(true)
                        EventBus.getDefault().post(UserEventLogout())
                        ActivityUtil.startActivityOfClass(activity!!, LoginActivity())
                    }
                }

                422 -> {
                    // For {"data":{"fields":{"email":["is invalid"]}}} the toast shows "is
                    // invalid", which is the first message of the first field only. A body that is
                    // not JSON, or one without data.fields, shows nothing.
                    val jsonObject = runCatching { JSONObject(responseStr) }.getOrElse { JSONObject() }
                    val data = jsonObject.optJSONObject("data")
                    val fields = data?.optJSONObject("fields")
                    val keys = fields?.keys()
                    if (keys != null && keys.hasNext()) {
                        val errors = fields?.optJSONArray(keys.next())
                        showToast(errors!![0].toString())
                    }
                }

                else -> {
                    // Other HTTP codes are only logged; the user sees no toast.
                    logError("other exception")
                }
            }
        }
        is ConnectException, is UnknownHostException -> {
            showToast("网络连接失败")
            BuglyUtil.instance.postException(exception, "网络连接失败")
        }
        is SocketTimeoutException -> {
            showToast("网络连接超时")
            BuglyUtil.instance.postException(exception, "网络连接超时")
        }
        is JsonParseException -> {
            showToast("数据解析错误")
            BuglyUtil.instance.postException(exception, "数据解析错误")
        }
        else -> {
            // Any exception type not matched above, network-related or not, gets the generic toast
            // and a crash report.
            showToast("其他错误")
            BuglyUtil.instance.postException(exception, "其他错误")
        }
    }
}


/**
 * GlobalScope is tied to no lifecycle, so the work outlives the caller unless the returned
 * Deferred is cancelled.
 */
fun <T> async(block: suspend () -> T): Deferred<T> =
    GlobalScope.async {
        block()
    }
