/*
 * Runs the launch screen: it reads stored DataStore flags to decide whether to show a privacy or
 * consent dialog, and once consent is given or already on record it starts the SDKs, the splash ad
 * and a 1.5-second timer, then leaves for the guide or main screen. onCreate builds the timer and
 * calls checkOpenPrivacyDialog, which shows a dialog or reaches initSdk directly or through
 * checkPrivacyUpgrade; each dialog's accepting button also ends in initSdk. Both the timer's
 * onFinish and the ad callback call gotoMain, which acts only on its first call, picks the next
 * screen from the guide flag and finishes this activity.
 */
package com.talradex.quickback.ui.splash

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.lifecycleScope
import app.config.AppConfig
import app.util.AdManager
import app.api.ApiService
import app.report.StartupReporter
import app.util.BuglyUtil
import app.ui.BottomDialog
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.ui.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.jessyan.autosize.AutoSizeCompat
import android.os.CountDownTimer
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.TextView
import app.base.launchCoroutine
import app.base.launchTask
import app.common.lib.widget.ProtocolClickableSpan
import app.share.UmengShare
import app.util.DeviceIdProvider
import app.util.LanguageSettings
import app.util.SpannableUtil
import app.util.getAppVersionName
import app.util.trackGaPageView
import com.google.gson.Gson
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.ui.guide.GuideActivity
import com.talradex.quickback.util.LogCatNew
import java.util.Locale

class SplashActivity : BaseActivity() {
    /**
     * Built in onCreate but started only in initSdk; finish cancels and clears it, so a later
     * timer?.start() does nothing.
     */
    private var timer: CountDownTimer? = null
    /**
     * True from onResume until the next onPause.
     */
    private var canJump = false
    // gotoMain runs once: the splash ad's answer and the timer both lead there.
    private var jumped = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        AdManager.setStatusBarTransparent(this, true)
        // onTick is empty, so the 1000 ms interval has no effect; onFinish sends the user on 1.5 s
        // after start whether or not the ad has answered.
        timer = object : CountDownTimer(1500, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }
            override fun onFinish() {
                gotoMain()
            }
        }
        checkOpenPrivacyDialog()
    }

    override fun onDestroy() {
        AdManager.release(this)
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Cancelling here keeps a pending onFinish from calling gotoMain once the activity is
        // closing, whether finish came from gotoMain or from refusing consent.
        timer?.cancel()
        timer = null
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Returning true consumes the key, so back does not close the splash screen.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME -> {
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()
        canJump = false
    }

    override fun onResume() {
        super.onResume()
        // Still true here only if onResume runs again without an onPause in between; otherwise
        // this is skipped and the flag is set.
        if (canJump) {
            gotoMainIfResumed()
        }
        canJump = true
    }

    private fun checkOpenPrivacyDialog() {
        launchCoroutine({
            val dataStore = AppConfig.instance.getDataStore2(MyApplication.appContext)
            // A missing key reads as false, so a fresh install takes the privacy-dialog branch.
            val isFirstOpen: Boolean =
                dataStore.data.map { it[booleanPreferencesKey("data_store_is_first_open")] ?: false }.first()
            if (!isFirstOpen) {
                //首次使用展示隐私政策
                withContext(Dispatchers.Main) {
                    showPrivacyDialog()
                }
            } else {
                // An empty value or one that differs from the current version name goes to
                // checkPrivacyUpgrade instead.
                val latestVersion: String =
                    dataStore.data.map { it[stringPreferencesKey("data_store_latest_version")] ?: "" }.first()
                //非首次使用检测隐私政策是否需要再次展示
                if (latestVersion.isNotEmpty() && latestVersion == getAppVersionName(MyApplication.appContext)) {
                    //检测是否需要再次展示
                    val update =
                        dataStore.data.map { it[stringPreferencesKey("data_store_privacy_upgrade")] ?: "" }.first()
                    // Only the exact string "1" asks for renewed consent here; any other value,
                    // including the empty default, goes straight to initSdk.
                    if (update == "1") {
                        withContext(Dispatchers.Main) {
                            showConfirmDialog()
                        }
                    } else {
                        initSdk()
                    }
                } else {
                    checkPrivacyUpgrade()
                }
            }
        })
    }

    /**
     * Runs in lifecycleScope, so it stops if the activity is destroyed. Any privacy-upgrade value
     * other than "0" shows the collect dialog: "1" and "2" both do, and a missing key counts as
     * "0". In the version-match branch above, "2" would instead go to initSdk.
     */
    private fun checkPrivacyUpgrade() {
        lifecycleScope.launch {
            val dataStore = AppConfig.dataStore(MyApplication.context)
            val isFirstOpen = dataStore.data.map { pref ->
                pref[booleanPreferencesKey("data_store_is_first_open")] ?: false
            }.first()
            if (!isFirstOpen) {
                withContext(Dispatchers.Main) { showCollectDialog() }
                return@launch
            }
            val privacyUpgrade = dataStore.data.map { pref ->
                pref[stringPreferencesKey("data_store_privacy_upgrade")] ?: "0"
            }.first()
            if (privacyUpgrade != "0") {
                withContext(Dispatchers.Main) { showCollectDialog() }
            } else {
                initSdk()
            }
        }
    }

    private fun showCollectDialog() {
        BottomDialog().apply {
            // Either choice marks the app as opened, resets the privacy flag and starts the SDKs
            leftClick = {
                dismiss()
                GlobalScope.launch {
                    // GlobalScope keeps the writes and initSdk running even if the activity is
                    // destroyed meanwhile; these are two separate edit transactions, unlike the
                    // single edit in showPrivacyDialog.
                    AppConfig.dataStore(MyApplication.context).edit { it[booleanPreferencesKey("data_store_is_first_open")] = true }
                    AppConfig.dataStore(MyApplication.context).edit { it[stringPreferencesKey("data_store_privacy_upgrade")] = "0" }
                    initSdk()
                }
            }

            rightClick = {
                dismiss()
                GlobalScope.launch {
                    AppConfig.dataStore(MyApplication.context).edit { it[booleanPreferencesKey("data_store_is_first_open")] = true }
                    AppConfig.dataStore(MyApplication.context).edit { it[stringPreferencesKey("data_store_privacy_upgrade")] = "0" }
                    initSdk()
                }
            }

        }.showNow(supportFragmentManager, "dialog_collect")

    }

    /**
     * Called only after consent is given or already stored. Its steps run in order on the caller's
     * coroutine, and the timer starts before the terminal request, so navigation can happen while
     * that request is still pending.
     */
    private suspend fun initSdk() {
        AdManager.init()
        //初始化OAID
        val dataStore = AppConfig.instance.getDataStore2(MyApplication.appContext)
        val oaid = dataStore.data.map { it[stringPreferencesKey("data_store_oaid")] ?: "" }.first()
        // The OAID is set up only when none is stored; an empty string counts as none.
        if (oaid.isEmpty()) {
            DeviceIdProvider.initOaid(MyApplication.instance)
        }
        // Starting the timer here rather than in onCreate makes the 1.5 s count from SDK start, so
        // a user still reading a dialog is not sent on.
        withContext(Dispatchers.Main) {
            timer?.start()
        }
        trackGaPageView(mapOf("documentTitle" to "app-start"))
        launchTask {
            initAdSdk()
        }
        val response = ApiService.getInstance().getTerminal()
        LogCatNew.instance.initLogFiles()
        AppConfig.instance.userToken = "${response.data?.global_app_id}"
        val json = Gson().toJson(response.data)
        // The whole response data object is serialized with Gson and stored as one string.
        dataStore.edit { it[stringPreferencesKey("data_store_system_config")] = json }
        UmengShare.init()
    }

    private suspend fun initAdSdk() {
        withContext(Dispatchers.Main) {
            // Undoes the 720-wide density the dialogs set with autoConvertDensity, so the ad lays
            // out at the device's own density.
            AutoSizeCompat.cancelAdapt(resources)
            // Success and failure both end in gotoMain; the timer may get there first, and the
            // jumped guard stops the second call.
            AdManager.showSplashAd(this@SplashActivity, findViewById<FrameLayout>(R.id.ad)) { success ->
                if (success) {
                    gotoMain()
                } else {
                    onAdFailed()
                }
            }
            // Crash reporting and the startup report start only after the ad request has been
            // made.
            BuglyUtil.init(MyApplication.context)
            StartupReporter.report()
        }
    }

    private fun onAdFailed() {
        gotoMain()
    }

    private fun gotoMain() {
        if (jumped) return
        jumped = true
        // The guide flag defaults to false, so a missing key opens GuideActivity; this method
        // never writes that flag.
        launchCoroutine({
            //判断是否是第一次开启应用
            val dataStore = AppConfig.instance.getDataStore2(MyApplication.appContext)
            val isGuide: Boolean =
                dataStore.data.map { it[booleanPreferencesKey("data_store_is_guide")] ?: false }.first()
            withContext(Dispatchers.Main) {
            if (!isGuide) {
                //第一次启动打开引导页
                openActivity(GuideActivity::class.java)
            } else {
                openMain()
            }
            // Runs after either branch, so the finish override cancels the timer even when
            // openMain has already called finishAffinity.
            finish()
            }
        })
    }

    private fun openMain() {
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so back from MainActivity does not return here.
        finishAffinity()
        startActivity(Intent().setClass(this@SplashActivity, MainActivity::class.java))
        // Zero resources turn off both the enter and exit animations.
        overridePendingTransition(0, 0)
    }

    /**
     * Jumps only when canJump is already set; otherwise it sets the flag, so the next call jumps.
     */
    private fun gotoMainIfResumed() {
        if (canJump) {
            gotoMain()
        } else {
            canJump = true
        }
    }

    private fun showConfirmDialog() {
        // Scales the inflated dialog layout to a 720-unit design width; initAdSdk cancels this
        // before the ad is shown.
        AutoSizeCompat.autoConvertDensity(
            this.resources, 720F, true
        )
        val contentView = LayoutInflater.from(this).inflate(R.layout.dlg_welcome, null)
        BottomDialog().run {
            setTitle(R.string.dlg_welcome_title)
            setContentView(contentView)
            // Agreeing starts the SDKs without writing any flag, so the stored values that led to
            // this dialog stay as they are.
            setClickListener(R.id.agreement) {
                dismiss()
                launchCoroutine({ initSdk() })
            }
            // Refusing closes the splash through finish, which also cancels the timer; no other
            // screen is opened.
            setClickListener(R.id.nonconsent) {
                dismiss()
                this@SplashActivity.finish()
            }
            // A consent dialog is answered by its buttons only.
            isCancelable = false
            show(supportFragmentManager)
        }
    }

    private fun showPrivacyDialog() {
        AutoSizeCompat.autoConvertDensity(
            this.resources, 720F, true
        )
        val contentView = LayoutInflater.from(this).inflate(R.layout.dlg_privacy, null)
        val tv_content = contentView.findViewById<TextView>(R.id.tv_content)
        // Without LinkMovementMethod the ProtocolClickableSpan parts would show but not respond to
        // taps.
        tv_content.movementMethod = LinkMovementMethod.getInstance()
        // Only language codes are compared, so any Chinese locale, whatever its region, gets the
        // Chinese text.
        if (LanguageSettings.getLocale().language == Locale("zh").language) {
            val builder = SpannableUtil.of("　　本应用尊重并保护所有使用服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，本应用会按照本")
            // Each bracketed title is followed by setColor and addSpan calls that colour it and
            // attach a ProtocolClickableSpan.
            builder.append("《隐私政策》")
            builder.setColor(resources.getColor(R.color.colorMoss))
            builder.addSpan(ProtocolClickableSpan(this, "app.example/views/protocol/agreement?type=2"))
            builder.append("与")
            builder.append("《用户协议》")
            builder.setColor(resources.getColor(R.color.colorMoss))
            builder.addSpan(ProtocolClickableSpan(this, "app.example/views/protocol/agreement?type=1"))
            builder.append("的规定使用和披露您的个人信息。但本应用将以高度的勤勉、审慎义务对待这些信息。除本隐私政策另有规定外，在未征得您事先许可的情况下，本应用不会将这些信息对外披露或向第三方提供。本应用会不时更新本隐私政策。您在同意本应用服务使用协议之时，即视为您已经同意本隐私政策全部内容。本隐私政策属于本应用服务使用协议不可分割的。")
            tv_content.text = builder.build()
        } else {
            // The English text is built with the same sequence of appends, colours and spans as
            // the Chinese one.
            val builder =
                SpannableUtil.of("This application respects and protects the personal privacy of all users who use the service. In order to provide you with more accurate and personalized services, this application will use and disclose your personal information in accordance with the provisions of this")
            builder.append("《Privacy Policy》")
            builder.setColor(resources.getColor(R.color.colorMoss))
            builder.addSpan(ProtocolClickableSpan(this, "app.example/views/protocol/agreement?type=2"))
            builder.append("and")
            builder.append("《User Agreement》")
            builder.setColor(resources.getColor(R.color.colorMoss))
            builder.addSpan(ProtocolClickableSpan(this, "app.example/views/protocol/agreement?type=1"))
            builder.append("However, this application will treat this information with a high degree of diligence and prudence. Except as otherwise provided in this Privacy Policy, this application will not disclose or provide this information to third parties without your prior permission. This application will update this privacy policy from time to time. When you agree to the application service agreement, you are deemed to have agreed to the entire content of this privacy policy. This privacy policy is an integral part of this application service usage agreement.")
            tv_content.text = builder.build()
        }
        BottomDialog().run {
            setTitle(R.string.dlg_welcome_title)
            setContentView(contentView)
            setClickListener(R.id.btn_agree) {
                dismiss()
                // Agreeing does what the consent dialog does: it stores the first-open flag, resets
                // the privacy-upgrade flag and starts the SDKs.
                GlobalScope.launch {
                    AppConfig.dataStore(MyApplication.context).edit {
                        it[booleanPreferencesKey("data_store_is_first_open")] = true
                        it[stringPreferencesKey("data_store_privacy_upgrade")] = "0"
                    }
                    initSdk()
                }
            }
            setClickListener(R.id.btn_disagree) {
                dismiss()
                // Declining opens the consent dialog as a second step; only refusing there closes
                // the splash.
                showConfirmDialog()
            }
            isCancelable = false
            show(supportFragmentManager)
        }
    }

}
