/*
 * Runs the second step of an account log-off flow. On creation it shows the username the SMS goes
 * to, in Chinese or English, and asks the server for a verification code at once. The resend
 * button is disabled while a request runs and stays disabled for a 60-second countdown after a
 * successful send. It comes back on a non-zero response code, on a request error, or when the
 * countdown ends. The quit button passes the typed code and the log-off reason from the previous
 * screen on to LogOffActivityThree.
 */
package com.talradex.quickback.ui.user

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import app.config.AppConfig
import app.api.ApiService
import app.base.request
import app.util.BooleanPrefReader
import app.util.DoublePrefReader
import app.util.FloatPrefReader
import app.util.IntPrefReader
import app.util.LanguageSettings
import app.util.LongPrefReader
import app.util.ResendCountDownTimer
import app.util.SpannableUtil
import app.util.StringPrefReader
import app.util.StringSetPrefReader
import app.util.logError
import app.util.showToast
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.User
import com.talradex.quickback.widget.VerCodeInputView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import java.util.Locale
import kotlin.reflect.KClass

class LogOffActivityTwo : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_logoff_two

    /**
     * Stays null until the first successful send, then is reused, so each later resend restarts
     * the same countdown.
     */
    private var timer: ResendCountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // May be null; it is forwarded unchanged in navigateToNext.
        val reason = intent.getStringExtra("reason")
        Log.e("test", "reason2:$reason")
        findViewById<TextView>(R.id.btn_logoff_quit).setOnClickListener {
            navigateToNext(reason, it)
        }
        // 重新发送
        findViewById<TextView>(R.id.btn_again).setOnClickListener {
            onResendClicked(it)
        }
        findViewById<TextView>(R.id.tv_code_mobile).apply {
            // Only the language part is compared, so any Chinese locale, whatever its region, gets
            // the Chinese text; a null username shows as empty.
            text = if (LanguageSettings.currentLocale.language == Locale("zh").language) {
                SpannableUtil.of("请输入")
                    .append(User.user.username ?: "")
                    .setColor(Color.parseColor("#006EFF"))
                    .append("收到的短信")
                    .build()
            } else {
                SpannableUtil.of("Please enter the SMS received by")
                    .append(User.user.username ?: "")
                    .setColor(Color.parseColor("#006EFF"))
                    .build()
            }
        }
        requestCode()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any running countdown when the screen is destroyed, since its finish callback
        // updates this activity's views.
        timer?.cancel()
        timer = null
    }

    fun navigateToNext(reason: String?, view: View) {
        val intent = Intent(this, LogOffActivityThree::class.java)
        val verCodeInputView = findViewById<VerCodeInputView>(R.id.edit_code)
        // The code is read at click time and is forwarded as typed, with no length or empty check
        // here.
        intent.putExtra("code", verCodeInputView.getEditContent())
        intent.putExtra("reason", reason)
        startActivity(intent)
    }

    fun onResendClicked (view: View) {
        // 发送验证码
        requestCode()
    }

    fun requestCode() {
        // Disabled before the call so repeated taps cannot start overlapping requests; every
        // outcome below re-enables it except success, which waits for the countdown.
        findViewById<TextView>(R.id.btn_again).isEnabled = false
        request({
            val data = AppConfig.getDataStore2(MyApplication.instance).data
            // The stored country code is read through the reader matching the requested type
            val type: KClass<*> = Int::class
            // type is fixed to Int, so the Int reader is used and the cast below always sees an
            // Int.
            val country = when (type) {
                Int::class -> IntPrefReader(data, "data_store_select_country_code").first()
                String::class -> StringPrefReader(data, "data_store_select_country_code").first()
                Boolean::class -> BooleanPrefReader(data, "data_store_select_country_code").first()
                Float::class -> FloatPrefReader(data, "data_store_select_country_code").first()
                Long::class -> LongPrefReader(data, "data_store_select_country_code").first()
                Double::class -> DoublePrefReader(data, "data_store_select_country_code").first()
                Set::class -> StringSetPrefReader(data, "data_store_select_country_code").first()
                else -> throw IllegalArgumentException("Type not supported: ${Int::class.javaObjectType}")
            } as Int
            // A stored country code of 0 is sent as "+86"; any other value gets a plus prefix, so
            // 44 becomes "+44".
            val res = ApiService.getInstance().getMobileCode(
                mapOf(
                    "mobile" to User.user.username.toString(),
                    "type" to "4",
                    "country_code" to  if (country == 0) "+86" else "+$country",
                )
            )
            // View changes are posted to the main thread.
            GlobalScope.launch(Dispatchers.Main) {
                // Any non-zero code counts as a failed send: the button is restored to its blue,
                // enabled state.
                if (res.code != 0) {
                    findViewById<TextView>(R.id.btn_again).isEnabled = true
                    findViewById<TextView>(R.id.btn_again).text = SpannableUtil.of(resources.getString(R.string.logoff_again_send)).setColor(Color.parseColor("#006EFF")).build()
                    showToast(resources.getString(R.string.logoff_send_fail))
                } else {
                    showToast(resources.getString(R.string.logoff_send_success))
                    // The timer is built on the first success only; it drives the tv_ver_time view
                    // for 60000 ms in 1000 ms ticks.
                    if (timer == null) {
                        timer = ResendCountDownTimer(
                            findViewById(R.id.tv_ver_time),
                            60000L,
                            1000L,
                            "",
                            "accout",
                        ) {
                            // Runs when the countdown ends, turning the button blue and clickable
                            // again.
                            findViewById<TextView>(R.id.btn_again).text = SpannableUtil.of(resources.getString(R.string.logoff_again_send)).setColor(Color.parseColor("#006EFF")).build()
                            findViewById<TextView>(R.id.btn_again).isEnabled = true
                        }
                    }
                    timer?.start()
                    // Grey marks the waiting state; the button stays disabled from the start of
                    // requestCode.
                    findViewById<TextView>(R.id.btn_again).text = SpannableUtil.of(resources.getString(R.string.logoff_again_send)).setColor(Color.parseColor("#5C6078")).build()
                }
            }
        }, {
            // The failure lambda gets the error as it and restores the button in the same way as a
            // non-zero response code, then logs the message.
            GlobalScope.launch(Dispatchers.Main) {
                findViewById<TextView>(R.id.btn_again).isEnabled = true
                findViewById<TextView>(R.id.btn_again).text = SpannableUtil.of(resources.getString(R.string.logoff_again_send)).setColor(Color.parseColor("#006EFF")).build()
            }
            logError("logoff getcode(): ${it.message}")
        })
    }

}
