/*
 * Lets a user reset a forgotten password by verifying their phone number with a code. onCreate
 * shows the saved country code, builds the countdown timer and then wires the listeners. The
 * get-code button checks the phone field, starts the countdown and asks the server to send a code,
 * undoing the countdown if the request fails. The reset button collects the fields, encrypts both
 * passwords and submits them, closing the screen when the server returns code 0. Country code
 * changes come back from ChooseCountryCodeActivity through onActivityResult.
 */
package com.talradex.quickback.ui.user

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.ui.countrycode.ChooseCountryCodeActivity

import app.api.ApiService
import app.base.launchSafely
import app.config.AppConfig
import app.util.Crypto
import app.util.IntPrefReader
import app.util.VerifyCodeCountDownTimer
import app.util.setActionModeCallback
import app.util.showToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class ForgetPasswordActivity : BaseActivity(), View.OnFocusChangeListener {
    /**
     * Set in initCountDownTimer and cleared in onDestroy, which is why every use goes through a
     * safe call.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Sent with the country picker launch and checked in onActivityResult to recognise that
     * picker's result.
     */
    private val countryCodeRequestCode = 4

    /**
     * All four input fields send focus changes to onFocusChange, which swaps the header icon.
     */
    private fun initListener() {
        findViewById<EditText>(R.id.et_phone).apply {
            onFocusChangeListener = this@ForgetPasswordActivity
            setActionModeCallback()
        }

        findViewById<EditText>(R.id.et_phone_verify_code).apply {
            onFocusChangeListener = this@ForgetPasswordActivity
            setActionModeCallback()
        }

        findViewById<EditText>(R.id.et_password).apply {
            onFocusChangeListener = this@ForgetPasswordActivity
            setActionModeCallback()
        }

        findViewById<EditText>(R.id.et_password_confirm).apply {
            onFocusChangeListener = this@ForgetPasswordActivity
            setActionModeCallback()
        }

        findViewById<TextView>(R.id.tv_country_code).setOnClickListener {
            val intent = Intent(this, ChooseCountryCodeActivity::class.java)
            startActivityForResult(intent, countryCodeRequestCode)
        }

        findViewById<TextView>(R.id.tv_get_phone_verify_code).setOnClickListener {
            // The phone is trimmed here, so input made only of spaces counts as empty and no
            // request is sent.
            val phoneNum = findViewById<EditText>(R.id.et_phone).text.toString().trim()
            if (phoneNum.isEmpty()) {
                showToast("手机号不能为空")
                return@setOnClickListener
            }
            // The countdown starts before the request is sent, so the button starts counting down
            // at once. On a failed request it is cancelled and reset below.
            countDownTimer?.start()
            launchSafely({
                // The country code is sent as the label text, with its leading plus, for example
                // "+86".
                val model = ApiService.getInstance().getMobileCode(mapOf("mobile" to phoneNum, "type" to "2", "country_code" to findViewById<TextView>(R.id.tv_country_code).text.toString()))
                GlobalScope.launch(Dispatchers.Main) {
                    if (model.code == 0) {
                        showToast("验证码已发送至手机")
                    } else {
                        showToast("获取验证码失败:" + model.message)
                    }
                }
            }, onError = {
                countDownTimer?.cancel()
                countDownTimer?.onFinish()
            })
        }

        findViewById<Button>(R.id.btn_reset_password).setOnClickListener {
            requestResetPassword()
        }
    }

    private fun initCountDownTimer() {
        // Set to 59,000 ms with a 1,000 ms interval, so the button counts down for about 59
        // seconds.
        countDownTimer = VerifyCodeCountDownTimer(
            findViewById(R.id.tv_get_phone_verify_code),
            millisInFuture = 59_000, countDownInterval = 1_000
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes, and cancelled picks, leave the label unchanged.
        if (requestCode == countryCodeRequestCode && resultCode == RESULT_OK) {
            findViewById<TextView>(R.id.tv_country_code).text =
                "+${data?.extras?.getInt("country_code")}"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_password)

        // Reads the stored country code once. A stored 0 is shown as +86, and a stored 44 is shown
        // as +44. This runs alongside the setup below, so until it finishes the label shows its
        // layout text.
        launchSafely({
            val countryCode =
                IntPrefReader(
                    AppConfig.getDataStore2(MyApplication.getInstance()).data,
                    "data_store_select_country_code"
                )
                    .first()
            withContext(Dispatchers.Main) {
                findViewById<TextView>(R.id.tv_country_code).text =
                    "+${if (countryCode == 0) 86 else countryCode}"
            }
        })

        // The timer is built before the listeners are attached, so the get-code click finds it
        // already created.
        initCountDownTimer()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops any pending ticks from updating the button after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
    }

    // 焦点变化时切换图标
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // A field losing focus is ignored, so the icon only changes when another field gains
        // focus.
        if (!hasFocus) {
            return
        }
        // The two password fields show the password icon. The phone and code fields show the
        // account icon.
        val iconRes: Int =
            if (v == findViewById<EditText>(R.id.et_password) ||
                v == findViewById<EditText>(R.id.et_password_confirm)
            ) {
                R.drawable.ic_login_password
            } else {
                R.drawable.ic_login_account
            }

        findViewById<ImageView>(R.id.iv_bird).setImageResource(iconRes)
    }

    private fun requestResetPassword() {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        val verifyCode = findViewById<EditText>(R.id.et_phone_verify_code).text.toString()
        val password = findViewById<EditText>(R.id.et_password).text.toString()
        val confirmPassword = findViewById<EditText>(R.id.et_password_confirm).text.toString()
        val countryCode = findViewById<TextView>(R.id.tv_country_code).text.toString()

        // Only emptiness is checked here, and these values are not trimmed.
        if (phone.isEmpty() || verifyCode.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            showToast("注册信息不完整")
            return
        }

        launchSafely({
            // Only the two passwords pass through Crypto.encrypt. The phone, the code and the
            // country code label are sent as they are.
            val map = mapOf(
                "new_password" to Crypto.encrypt(password), "confirm_password" to Crypto.encrypt(confirmPassword),
                "mobile" to phone, "mobile_code" to verifyCode, "country_code" to countryCode
            )
            val resType = ApiService.getInstance().forgetPassword(map)
            // On code 0 the screen closes. On any other code it stays open with its inputs, so the
            // user can try again.
            GlobalScope.launch(Dispatchers.Main) {
                if (resType.code == 0) {
                    showToast("重置成功")
                    finish()
                } else {
                    showToast("重置失败")
                }
            }
        })
    }
}
