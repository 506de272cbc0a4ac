package com.talradex.quickback.ui.guide

import android.os.Bundle
import android.view.View
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.lifecycleScope
import app.config.AppConfig
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.ui.main.MainActivity
import kotlinx.coroutines.launch

/**
 * The first-run guide the splash opens while data_store_is_guide is unset: "Start" stores the flag
 * and goes on to the main screen, so the guide shows once.
 */
class GuideActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_guide

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.btn_guide_start).setOnClickListener {
            it.isEnabled = false
            lifecycleScope.launch {
                AppConfig.dataStore(MyApplication.appContext).edit { prefs ->
                    prefs[booleanPreferencesKey("data_store_is_guide")] = true
                }
                openActivity(MainActivity::class.java)
                finish()
            }
        }
    }
}
