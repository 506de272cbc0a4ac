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
import app.ad.AdManager
import app.api.ApiService
import app.report.StartupReporter
import app.util.BuglyUtil
import app.util.request
import app.widget.BottomDialog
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

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        checkOpenPrivacyDialog()
    }

    private fun checkOpenPrivacyDialog() {
        lifecycleScope.launch {
            val dataStore = AppConfig.dataStore(MyApplication.context)
            // A missing key reads as false, so a fresh install always sees the dialog first.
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
            // Even after the first open, any upgrade value other than "0" asks for consent again.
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
                    // The two flags are written in separate edits. If the process dies between
                    // them, the upgrade flag stays non-"0" and the dialog shows again on the next
                    // launch.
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

    private suspend fun initSdk() {
        // Callers may run on GlobalScope's background dispatcher, so the view, ad and SDK calls
        // are switched to Main here.
        withContext(Dispatchers.Main) {
            AutoSizeCompat.cancelAdapt(resources)
            AdManager.showSplashAd(this@SplashActivity, findViewById<FrameLayout>(R.id.ad)) { success ->
                if (success) {
                    gotoMain()
                } else {
                    onAdFailed()
                }
            }
            BuglyUtil.init(MyApplication.context)
            StartupReporter.report()
        }
        // This runs after the Main block returns, whatever the ad result is.
        request { ApiService.get().initApp() }
    }

    private fun onAdFailed() {
        gotoMain()
    }

    private fun gotoMain() {
        // Finishing the task's activities first means Back from MainActivity does not return to
        // the splash.
        finishAffinity()
        startActivity(Intent().setClass(this@SplashActivity, MainActivity::class.java))
        overridePendingTransition(0, 0)
    }
}
