/*
 * Lets the stored user reset their password with a verification code sent to their mobile or
 * email. initView loads the saved User, reads the stored country code, shows the contact masked
 * and wires the two buttons. Tapping the get-code label starts a countdown and requests a code.
 * Tapping the reset button checks the three fields, sends the encrypted passwords, and on success
 * clears the login and opens the main and login screens before closing. A user type of 1 picks the
 * mobile path in every branch and any other type the email path; countryCode, set in initView, is
 * reused by the mobile code request.
 */
package com.talradex.quickback.ui.user

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogout
import com.talradex.quickback.ui.login.LoginActivity
import com.talradex.quickback.ui.main.MainActivity
import app.api.ApiService
import app.base.launchRequest
import app.config.dataStore
import app.util.AdManager
import app.util.Crypto
import app.util.VerifyCodeCountDownTimer
import app.util.configureInput
import app.util.uploadException
import app.util.showToast
import app.style.TextStyleUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

// 重置密码界面
class ResetPsdActivity : BaseActivity() {

    // 计数器
    private var countDownTimer: CountDownTimer? = null

    // 用户实体
    private var user: User? = null

    // 国家区号
    private var countryCode = ""

    /**
     * Layout resource for this screen, supplied to BaseActivity through this override.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_reset_psd
    }

    @SuppressLint("SetTextI18n")
    fun initView() {
        // Makes the status bar white to match the screen's white card backgrounds.
        AdManager.setStatusBarColor(this, Color.WHITE)

        // 获取本地存放的用户信息实体
        user = User.getUser()

        // Reads the saved country code from DataStore once, since first() takes the current value
        // and stops collecting; a missing key becomes 0.
        launchRequest({
            val selectCountryCodePreference =
                MyApplication.context.dataStore.data.map { preferences: Preferences ->
                    val code = preferences[intPreferencesKey("data_store_select_country_code")] ?: 0
                    return@map code
                }.first()

            // The view updates below switch to the main dispatcher because they touch widgets.
            withContext(Dispatchers.Main) {
                if (user?.type == 1) {
                    // A stored 0 (nothing chosen) falls back to 86, giving "+86", while a stored
                    // 44 gives "+44". Non-mobile users keep countryCode as an empty string.
                    countryCode = "+" + (if (selectCountryCodePreference == 0) 86 else selectCountryCodePreference).toString()
                }

                // 适配显示
                findViewById<AppCompatTextView>(R.id.tv_type)?.text = resources.getString(
                    if (user?.type == 1) {
                        // Labels the contact row by the same type test used everywhere else: 1
                        // means mobile, anything else email.
                        R.string.mobile
                    } else {
                        R.string.email
                    }
                )

                findViewById<AppCompatTextView>(R.id.tv_phone)?.text = if (user?.type == 1) {
                    // Masks characters 3 to 6 of the mobile, so "12345678901" shows as "+86
                    // 123****8901". replaceRange needs a mobile of at least 7 characters.
                    countryCode + " " + user?.mobile?.replaceRange(3, 7, "****")
                } else {
                    user?.username?.replaceRange(1, user?.username!!.indexOf('@'), "****").toString()
                }
            }
        })

        // 设置背景
        TextStyleUtils.setRoundBackground(findViewById<ConstraintLayout>(R.id.cl_phone_verify), "#FFFFFF", 16.0f)
        TextStyleUtils.setRoundBackground(findViewById<ConstraintLayout>(R.id.cl_psd), "#FFFFFF", 16.0f)
        TextStyleUtils.setRoundBackground(findViewById<ConstraintLayout>(R.id.cl_psd_confirm), "#FFFFFF", 16.0f)

        // The reset button gets the blue fill; the three input rows above stay white with the same
        // 16f radius.
        TextStyleUtils.setRoundBackground(findViewById<AppCompatButton>(R.id.btn_reset_password), "#1888EC", 16.0f)

        // 配置输入框
        configureInput(findViewById<AppCompatEditText>(R.id.et_phone_verify_code))
        configureInput(findViewById<AppCompatEditText>(R.id.et_password))
        configureInput(findViewById<AppCompatEditText>(R.id.et_password_confirm))

        // 创建验证码倒计时
        countDownTimer = VerifyCodeCountDownTimer(
            findViewById<AppCompatTextView>(R.id.tv_get_phone_verify_code),
            59000,      // 59s
            1000        // 间隔1000ms
        )

        // 设置监听器
        findViewById<AppCompatTextView>(R.id.tv_get_phone_verify_code).setOnClickListener(::onVerifyCodeClick)
        findViewById<AppCompatButton>(R.id.btn_reset_password).setOnClickListener(::onResetPasswordClick)
    }

    /**
     * initView runs after super.onCreate because its findViewById calls need the layout to be in
     * place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the countdown so it stops ticking against this screen's views once the activity
        // is destroyed.
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * 获取验证码事件
     */
    private fun onVerifyCodeClick(view: View?) {
        // 开启计时器，等待重新获取
        countDownTimer?.start()

        // The type strings "5" and "3" go to the server as given. Mobile requests also send the
        // countryCode built in initView, which stays empty if initView's DataStore read has not
        // yet finished.
        launchRequest({
            val resultModel = if (user?.type == 1) {
                // 获取手机验证码
                ApiService.getInstance().getMobileCode(
                    hashMapOf(
                        "mobile" to user?.mobile,
                        "type" to "5",
                        "country_code" to countryCode
                    )
                )
            } else {
                // 获取邮箱验证码
                ApiService.getInstance().getEmailCode(
                    hashMapOf(
                        "email" to user?.username,
                        "type" to "3"
                    )
                )
            }

            // The toast is posted to the main dispatcher because this block's thread is set by
            // launchRequest.
            GlobalScope.launch(Dispatchers.Main) {
                if (resultModel.code == 0) {
                    var str = resources.getString(if (user?.type == 1) R.string.sms_code_send else R.string.email_code_send)
                    showToast(str)
                } else {
                    // On a nonzero code the failure text gets the server message appended after a
                    // colon, for example "<send failure>:too frequent".
                    var str = resources.getString(R.string.send_failure) + ":${resultModel.message}"
                    showToast(str)
                }
            }
        }, { e ->
            // 请求失败时重置计时器
            countDownTimer?.cancel()
            // Cancelling alone only stops the ticks, so onFinish is called directly to run the
            // timer's end-of-countdown handling at once.
            countDownTimer?.onFinish()
            uploadException(e.message.toString())
        })
    }

    /**
     * 密码重置事件
     */
    private fun onResetPasswordClick(view: View?) {
        // Delegates to requestResetPassword, which is public and can also be called without a
        // click.
        requestResetPassword()
    }

    /**
     * 密码重置请求
     */
    fun requestResetPassword() {
        // All three fields are read as plain strings, so an empty field gives "".
        val code = findViewById<AppCompatEditText>(R.id.et_phone_verify_code).text.toString()
        val password = findViewById<AppCompatEditText>(R.id.et_password).text.toString()
        val confirmPassword = findViewById<AppCompatEditText>(R.id.et_password_confirm).text.toString()

        when {
            // If any field is empty, only a hint is shown and no request is sent.
            code.isEmpty() || password.isEmpty() || confirmPassword.isEmpty() -> {
                var str = resources.getString(R.string.reset_info_hint)
                showToast(str)
            }
            else -> {
                // 华为 Android 8.1 及以上重新设置密码输入框的输入方式
                if (Build.MANUFACTURER == "HUAWEI" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // On the matched manufacturer and Android 8.1 or later, each password field is
                    // set to the plain text class with a password transformation, so the entry
                    // stays masked.
                    findViewById<AppCompatEditText>(R.id.et_password).apply {
                        inputType = InputType.TYPE_CLASS_TEXT
                        transformationMethod = PasswordTransformationMethod.getInstance()
                    }

                    findViewById<AppCompatEditText>(R.id.et_password_confirm).apply {
                        inputType = InputType.TYPE_CLASS_TEXT
                        transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                }

                // 检查两次输入密码是否一致
                if (password != confirmPassword) {
                    // On a mismatch both password fields are cleared and focus moves to the first,
                    // so the user retypes the pair from scratch; the code field keeps its value.
                    findViewById<AppCompatEditText>(R.id.et_password).text?.clear()
                    findViewById<AppCompatEditText>(R.id.et_password_confirm).text?.clear()
                    findViewById<AppCompatEditText>(R.id.et_password).requestFocus()

                    var str = resources.getString(R.string.reset_input_psd_hint)
                    showToast(str)
                } else {
                    // The request is sent only after the empty-field and match checks have both
                    // passed.
                    launchRequest({
                        // The code goes under "mobile_code" for type 1 users and "email_code"
                        // otherwise. Each password is encrypted separately. A refused change (a
                        // nonzero code) shows the server's message and stops here.
                        val res = ApiService.getInstance().changePassword(
                            hashMapOf(
                                if (user?.type == 1) "mobile_code" to code else "email_code" to code,
                                "new_password" to Crypto.encrypt(password),
                                "confirm_password" to Crypto.encrypt(confirmPassword)
                            )
                        )
                        if (res.code != 0) {
                            GlobalScope.launch(Dispatchers.Main) { showToast(res.message) }
                            return@launchRequest
                        }

                        // Runs only for a zero result code; clearing the saved user and showing
                        // the toast happen on the main dispatcher.
                        GlobalScope.launch(Dispatchers.Main) {
                            // 清除登录信息后回到登录界面
                            User.clearLoginUser()
                            var str = resources.getString(R.string.reset_psd_success_hint)
                            showToast(str)
                            // startActivities puts the last intent on top, so LoginActivity is
                            // shown with MainActivity beneath it in the back stack.
                            startActivities(
                                arrayOf(
                                    Intent(this@ResetPsdActivity, MainActivity::class.java),
                                    Intent(this@ResetPsdActivity, LoginActivity::class.java)
                                )
                            )
                            // Posts a logout event to EventBus subscribers, then finish removes
                            // this screen so Back cannot return to it.
                            EventBus.getDefault().post(UserEventLogout())
                            finish()
                        }
                    }, { e ->
                        uploadException(e.message.toString())
                    })
                }
            }
        }
    }
}
