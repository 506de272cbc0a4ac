/*
 * Dispatches calls from JavaScript in a WebView to native actions, and sends the results back into
 * the page. The page calls callApi with a request id, an action name and a JSON params string.
 * Query actions build a reply and return it through androidCallbackMessage under that id. Other
 * actions open screens, show share dialogs, save images or start a payment. Replies from the
 * private helpers are posted with runOnUiThread, because WebView methods must be called on the UI
 * thread. Reward-ad completion and payment outcomes are pushed through androidSendMessage and
 * callback_pay_status instead, since they answer no request.
 */
package app.web.bridge

import android.Manifest
import android.content.Intent
import android.os.Build
import android.view.LayoutInflater
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.datastore.preferences.core.edit
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseWebActivity
import com.talradex.quickback.model.BaseModel
import com.talradex.quickback.model.User
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.lottery.LotteryActivity
import com.talradex.quickback.ui.member.MemberActivity
import com.talradex.quickback.ui.welfare.TaskListActivity
import com.permissionx.guolindev.PermissionX
import app.config.AppConfig
import app.util.AdManager
import app.api.ApiService
import app.base.launchSafely
import app.event.EventBus
import app.event.UserInfoEvent
import app.pay.PayManager
import app.pay.alipay.AliPayRequest
import app.pay.callback.PayCallback
import app.pay.callback.PayResult
import app.pay.wxpay.WxPayRequest
import app.share.UmengShare
import app.util.ActivityStack
import app.util.BooleanPrefFlow
import app.util.BooleanPrefWriter
import app.util.DateUtils
import app.util.DeviceInfo
import app.util.exists
import app.util.extensionOf
import app.util.getAppVersionName
import app.util.logError
import app.util.saveToAlbum
import app.util.showToast
import app.util.trackEvent
import app.util.trackGaEvent
import app.ui.BottomDialog
import app.widget.PermissionDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jessyan.autosize.AutoSizeCompat
import me.jessyan.autosize.AutoSizeConfig
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

/**
 * Every reply to the page goes through webView, and every screen, dialog and toast goes through
 * activity, so both must belong to the same live screen.
 */
class JsBridge(context: BaseWebActivity, private val webView: WebView) {

    private val activity: BaseWebActivity = context

    /**
     * requestId is echoed back unchanged so the page can match each reply to its request. params
     * is parsed as JSON only by the actions that read it, so the other actions accept any string.
     * An unknown actionName falls into the empty else branch, which does nothing and sends no
     * reply.
     */
    @JavascriptInterface
    @Throws(FileNotFoundException::class)
    fun callApi(requestId: String, actionName: String, params: String) {
        // This catches malformed params (the JSONObject constructor throws on bad JSON) and
        // failures in the synchronous branches. Work posted with runOnUiThread or started in a
        // coroutine runs later and is outside this try.
        try {
            when (actionName) {
                "get_user_info" -> replyUserInfo(requestId)
                "get_machine_info" -> replyMachineInfo(requestId)
                "open_login" -> activity.openActivity(LoginActivity::class.java)
                "open_reward_ad" -> openRewardAd()
                "sign_success" -> {
                    // Posting this event asks listeners to reload the user info; the same event is
                    // posted after a finished reward ad and after a successful payment.
                    EventBus.post(UserInfoEvent("updateuserinfoevent"))

                }
                "open_invite" -> {
                    // title, desc and link are the content that gets shared; type and
                    // invite_reg_day_num only choose the texts shown in the dialog.
                    val jsonObject = JSONObject(params)
                    val title = jsonObject.optString("title")
                    val desc = jsonObject.optString("desc")
                    val link = jsonObject.optString("link")
                    val logo = jsonObject.optString("logo")
                    val type = jsonObject.optString("type")
                    val invite_reg_day_num = jsonObject.optString("invite_reg_day_num")
                    // When type is "1", share_desc1 and share_title1 are used. Any other value
                    // takes the else branch, including a missing type, because optString returns
                    // "" for it. That branch uses share_desc0, formatted with invite_reg_day_num,
                    // and share_title2.
                    val shareDesc = if (type == "1") activity.resources.getString(R.string.share_desc1) else activity.resources.getString(R.string.share_desc0, invite_reg_day_num)
                    val shareTitle = if (type == "1") activity.resources.getString(R.string.share_title1) else activity.resources.getString(R.string.share_title2)
                    share(title, desc, link, shareTitle, shareDesc)
                }
                "save_picture" -> {
                    val jsonObject = JSONObject(params)
                    val url = jsonObject.optString("picture_url")
                    // Below Android Q (API 29), writing to shared storage needs the storage
                    // permissions, so they are requested first. The image is saved only if every
                    // permission is granted; a denial ends with no reply to the page.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        PermissionX.init(activity)
                            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .onExplainRequestReason { scope, _ -> scope.showRequestReasonDialog(PermissionDialog()) }
                            .onForwardToSettings { scope, _ -> scope.showForwardToSettingsDialog(PermissionDialog()) }
                            .request { allGranted, grantedList, deniedList ->
                                if (allGranted) {
                                    launchSafely { saveImage(requestId, url) }
                                }
                            }
                    } else {
                        // saveImage blocks on the download. That is acceptable here because
                        // JavascriptInterface methods are invoked on a WebView background thread,
                        // not on the UI thread.
                        saveImage(requestId, url)
                    }
                }
                "open_recharge" -> activity.openActivity(MemberActivity::class.java)
                "open_native_pay" -> activity.runOnUiThread { payNative(params) }
                "open_task_list" -> activity.startActivity(Intent(activity, TaskListActivity::class.java).putExtra("url", JSONObject(params).optString("url")))
                "open_lottery" -> activity.startActivity(Intent(activity, LotteryActivity::class.java).putExtra("url", JSONObject(params).optString("url")))
                else -> {
                }
            }
        } catch (e: Exception) {
            // The log goes into the "callApi" folder of the app's external files directory. Its
            // name is the time formatted as yyyy-MM-dd-HH-mm-ss, so a second failure within the
            // same second rewrites the same file.
            val catchFile = File(MyApplication.appContext().getExternalFilesDir("callApi")?.absolutePath + "/crash-" + DateUtils.formatNow("yyyy-MM-dd-HH-mm-ss") + ".log")
            catchFile.printWriter().use { e.printStackTrace(it) }
            logError("callApi:" + e.message)
        }

    }

    /**
     * The two social targets pass through showGoogleDialog first, and they close this dialog only
     * after sharing. The copy-link target shares at once and leaves the dialog open. The method is
     * also exposed to the page directly.
     */
    @JavascriptInterface
    fun share(title: String, desc: String, link: String, dialogTitle: String, dialogDesc: String) {
        val dialogContent = LayoutInflater.from(activity).inflate(R.layout.dialog_share_invite, null)
        val shareDialog = BottomDialog();
        shareDialog.setContentView(dialogContent)
        shareDialog.setStyle(R.style.dialog_share_invite)
        shareDialog.setOutCancel(true)
        shareDialog.setClickListener(R.id.img_bottom_close_button) { shareDialog.dismiss() }
        shareDialog.setText(R.id.invite_title2_text, dialogTitle)
        shareDialog.setText(R.id.invite_desc_text, dialogDesc)
        shareDialog.setClickListener(R.id.linearlayout_wxhy) {
            showGoogleDialog { UmengShare.share(activity, "weixin", title, desc, link); shareDialog.dismiss() }
        }
        shareDialog.setClickListener(R.id.linearlayout_pyq) {
            showGoogleDialog { UmengShare.share(activity, "circle", title, desc, link); shareDialog.dismiss() }
        }
        shareDialog.setClickListener(R.id.linearlayout_url) {
            UmengShare.share(activity, "copyurl", title, desc, link)
        }
        shareDialog.show(activity.supportFragmentManager)
    }

    @JavascriptInterface
    fun closeLottery() {
        // Lets the lottery page close its own screen, by finishing the LotteryActivity held in
        // ActivityStack.
        ActivityStack.get().finishActivity(LotteryActivity::class.java)
    }

    @JavascriptInterface
    fun getAward() {
        val activityName = "lottery-button"
        activity.trackEvent(activityName)
        activity.trackGaEvent(mapOf(
                "eventCategory" to activityName,
                "eventAction" to "default",
                "userId" to User.getUser().id.toString())
        )
    }

    /**
     * The reply uses the same code/data/message envelope as replyUserInfo, so the page can handle
     * both replies the same way. A null imei is sent as an empty string.
     */
    private fun replyMachineInfo(requestId: String) {
        val result = JSONObject()
        val data = JSONObject()
        data.put("os-type", "1")
        data.put("channel", AppConfig.getAppName())
        data.put("version", getAppVersionName(MyApplication.appContext()))
        data.put("app-type", "7")
        data.put("imei", DeviceInfo.imei ?: "")
        result.put("code", 0)
        result.put("data", data)
        result.put("message", "")
        activity.runOnUiThread { callbackJson(requestId, result) }
    }

    /**
     * The current user is wrapped in the standard envelope, and callbackModel serializes it with
     * Gson.
     */
    private fun replyUserInfo(requestId: String) {
        val model = BaseModel<User>()
        model.code = 0
        model.data = User.getUser()
        model.message = ""
        activity.runOnUiThread { callbackModel(requestId, model) }
    }

    private fun openRewardAd() {
        activity.runOnUiThread { showRewardAd() }
    }

    private fun showRewardAd() {
        // AutoSize adaptation is stopped for this activity before the ad is shown. The lambda runs
        // when AdManager reports a reward: it reloads the user info and tells the page
        // ad_play_complete.
        AutoSizeConfig.getInstance().stop(activity)
        AdManager.showRewardVideo(activity) {
            EventBus.post(UserInfoEvent("updateuserinfoevent"))
            invokeSendMessage("ad_play_complete", "")
        }
    }

    private fun callbackJson(requestId: String, json: JSONObject) {
        invokeCallbackMessage(requestId, json.toString())
    }

    private fun callbackModel(requestId: String, bean: BaseModel<*>) {
        invokeCallbackMessage(requestId, Gson().toJson(bean))
    }

    /**
     * requestId goes through JSONObject.quote, so it becomes an escaped JavaScript string literal.
     * params is inserted as written, so it must already be a JavaScript expression, such as a JSON
     * object.
     */
    private fun invokeCallbackMessage(requestId: String, params: String) {
        webView.evaluateJavascript("androidCallbackMessage(${JSONObject.quote(requestId)}, $params)", null)
    }

    /**
     * Pushes a message the page did not request, so no request id is sent; actionName is placed
     * inside double quotes as written.
     */
    private fun invokeSendMessage(actionName: String, params: String) {
        webView.loadUrl("javascript:androidSendMessage(\"$actionName\", $params)")
    }

    // On the google_play channel a consent dialog is shown until the user has confirmed it once
    private fun showGoogleDialog(cb: () -> Unit) {
        // Reading the preference suspends, so it runs in a coroutine, and the dialog is shown back
        // on Dispatchers.Main. On other channels, cb runs directly inside that coroutine without
        // any dialog.
        launchSafely {
            if (AppConfig.getAppName() == "google_play") {
                val prefs = AppConfig.getDataStore2(MyApplication.appContext()).data
                val boolFlow = BooleanPrefFlow(prefs, "data_store_share_dialog_google")
                // first() takes the currently stored value; true means the user has already
                // allowed sharing once.
                val value = boolFlow.first()
                withContext(Dispatchers.Main) {
                    activity.showShareDialog(value, cb)
                }
            } else {
                cb()
            }
        }
    }

    /**
     * When value is false, the consent dialog is shown. Allow stores true and then runs cb. Not
     * allow only dismisses the dialog, so cb never runs and that share is dropped.
     */
    private fun BaseWebActivity.showShareDialog(value: Boolean, cb: () -> Unit) {
        if (!value) {
            // Density is converted with a 720 design size based on width before inflating, so the
            // dialog layout is measured in that scale.
            AutoSizeCompat.autoConvertDensity(resources, 720f, true)
            val dialogContent = LayoutInflater.from(this@showShareDialog).inflate(R.layout.dialog_google_share, null)
            val shareDialog = BottomDialog();
            shareDialog.setStyle(R.style.google_share_title)
            shareDialog.setContentView(dialogContent)
            shareDialog.setClickListener(R.id.tv_not_allow_button) { shareDialog.dismiss() }
            shareDialog.setClickListener(R.id.tv_allow_button) {
                shareDialog.dismiss()
                // The write is launched without waiting for it, so cb runs at once. If the write
                // does not finish, the dialog is shown again on the next share.
                GlobalScope.launch {
                    AppConfig.getDataStore2(MyApplication.appContext()).edit(BooleanPrefWriter("data_store_share_dialog_google", true))
                }
                cb()
            }
            shareDialog.setText(R.id.tv_share_content, "Quickback会通过友盟社会化分享功能获取上传您的社交账号信息，请问是否允许？")
            shareDialog.show(supportFragmentManager)
        } else {
            cb()
        }
    }

    private fun saveImage(requestId: String, url: String) {

        // Glide downloads url into its cache, and get() blocks until the file is ready. The saved
        // name keeps the cached file's base name but takes the extension from url, or "png" when
        // there is none. For example, a cached "abc.0" with an extension of "jpg" becomes
        // "abc.jpg". When that name already exists, only a toast is shown and the page gets no
        // callback.
        val imageFile = Glide.with(activity).asFile().load(url).submit().get()
        val saveName = imageFile.name.substringBeforeLast(".") + "." + url.extensionOf().ifEmpty { "png" }
        if (saveName.exists()) {
            activity.runOnUiThread { showAlbumExists() }
        } else {
            imageFile.saveToAlbum(activity, saveName, null)
            activity.runOnUiThread { showSaveSuccess(requestId) }
        }
    }

    private fun showAlbumExists() {
        val msg = activity.resources.getString(R.string._album_exists)
        showToast(msg)
    }

    private fun showSaveSuccess(requestId: String) {
        val msg = activity.resources.getString(R.string._save_success)
        showToast(msg)
        // The reply is inserted as a JavaScript object literal, not parsed as JSON, so the single
        // quotes are accepted.
        invokeCallbackMessage(requestId, "{'code': 0}")
    }

    /**
     * Cancel and failure both report status false, and only success reloads the user info. Type
     * "2" and type "1" each create a recharge order with the matching pay_type and the page's
     * pay_package_id. The payment config from the server response is then handed to PayManager.
     */
    private fun payNative(params: String) {
        val jsonObject = JSONObject(params)
        activity.showLoading()
        val callback = object : PayCallback {
            override fun onCancel(result: PayResult?) {
                activity.hideLoading()
                webView.loadUrl("javascript:callback_pay_status({'status':false})")
            }

            override fun onFail(result: PayResult) {
                activity.hideLoading()
                webView.loadUrl("javascript:callback_pay_status({'status':false})")
            }

            override fun onSuccess(result: PayResult) {
                activity.hideLoading()
                EventBus.post(UserInfoEvent("updateuserinfoevent"))
                webView.loadUrl("javascript:callback_pay_status({'status':true})")
            }
        }
        // The second lambda is the error path. If createRecharge throws, or a needed config is
        // null so that !! throws, the loading indicator is hidden and the page receives status
        // false.
        launchSafely({
            val type = jsonObject.optString("type")
            if (type == "2") {
                val createRecharge = ApiService.getInstance().createRecharge(mapOf("pay_type" to 2, "pay_package_id" to jsonObject.optString("pay_package_id")))
                val wxRequest = WxPayRequest()
                // Each field of the config is copied into the request with toString, so a null
                // field becomes the text "null", not an empty value.
                createRecharge.data?.wxchatConfig!!.run {
                    wxRequest.appId = appid.toString()
                    wxRequest.nonceStr = noncestr.toString()
                    wxRequest.packageValue = packageValue.toString()
                    wxRequest.partnerId = partnerid.toString()
                    wxRequest.prepayId = prepayid.toString()
                    wxRequest.sign = sign.toString()
                    wxRequest.timestamp = timestamp.toString()
                    PayManager.pay(activity, PayManager.wxPayType(), wxRequest, callback)
                }
            } else if (type == "1") {
                val createRecharge = ApiService.getInstance().createRecharge(mapOf("pay_type" to 1, "pay_package_id" to jsonObject.optString("pay_package_id")))
                val aliPayRequest = AliPayRequest()
                aliPayRequest.setOrderString(createRecharge.data?.aliConfig?.order_str!!)
                PayManager.pay(activity, PayManager.aliPayType(), aliPayRequest, callback)
            }
        }, {
            activity.hideLoading()
            webView.loadUrl("javascript:callback_pay_status({'status':false})")
            logError("open_native_pay ${it.message}")
        })
    }

}
