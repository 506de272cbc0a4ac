/*
 * Handles a tap on a push notification. onCreate and onNewIntent hand the incoming intent to an
 * UmengNotifyClick, and its onMessage does two separate jobs. The first fetches the terminal data,
 * stores its global_app_id as the user token and saves the whole data as JSON in DataStore. The
 * second starts MainActivity on the main thread.
 */
package com.talradex.quickback.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.config.AppConfig
import app.api.ApiService
import app.base.launch
import com.google.gson.Gson
import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.umeng.message.UmengNotifyClick
import com.umeng.message.entity.UMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PushActivity : Activity() {

    private val notificationClick: UmengNotifyClick = object : UmengNotifyClick() {
        override fun onMessage(msg: UMessage) {
            launch({
                var terminal = ApiService.getInstance().getTerminal()
                // A null data object or null global_app_id leaves the token as an empty string.
                AppConfig.setUserToken(terminal.data?.global_app_id ?: "")
                // Gson writes the literal text "null" when terminal.data is null.
                val config = Gson().toJson(terminal.data)
                // 保存系统配置
                AppConfig.getDataStore(MyApplication.getContext()).edit {
                    // Each notification tap overwrites the earlier value stored under this key.
                    it[stringPreferencesKey("data_store_system_config")] = config
                }
            })
            GlobalScope.launch(Dispatchers.Main) {
                startActivity(Intent(this@PushActivity, MainActivity::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push)

        // The library reads the push message from the launch intent before onMessage runs.
        notificationClick.onCreate(this, intent)
    }

    /**
     * 如果已经创建了UmengNotifyClick，走这个回调
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        notificationClick.onNewIntent(intent)
    }


}
