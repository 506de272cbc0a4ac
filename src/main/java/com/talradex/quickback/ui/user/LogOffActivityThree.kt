/*
 * Sends the log-off request when the confirm button is tapped and, on success, ends the session
 * and restarts the app at the main screen. The button stays disabled while the request runs and is
 * enabled again when the server refuses or the request fails, so one tap cannot send it twice.
 */
package com.talradex.quickback.ui.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.api.ApiService
import app.base.launchRequest
import app.util.showToast
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserEventLogout
import com.talradex.quickback.ui.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Log-off, last step: with the code from step two (extra "code") and the reason from step one
 * (extra "reason") it deregisters the account, clears the local user and returns to a fresh main
 * screen. A refused code shows the server's message and keeps this screen.
 */
class LogOffActivityThree : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_logoff_three

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.btn_logoff_confirm).setOnClickListener { deregister(it) }
    }

    private fun deregister(button: View) {
        // A missing extra is sent as an empty string.
        val code = intent.getStringExtra("code") ?: ""
        val reason = intent.getStringExtra("reason") ?: ""
        button.isEnabled = false
        launchRequest({
            // The user's type picks the key the code is sent under: type 1 sends mobile_code, any
            // other type email_code.
            val codeKey = if (User.user.type == 1) "mobile_code" else "email_code"
            val res = ApiService.getInstance().deregister(mapOf(codeKey to code, "reason" to reason))
            if (res.code != 0) {
                withContext(Dispatchers.Main) {
                    button.isEnabled = true
                    showToast(res.message)
                }
                return@launchRequest
            }
            // The local user is cleared before the logout event goes out, so its subscribers
            // already find no login.
            User.clearLoginUser()
            withContext(Dispatchers.Main) {
                EventBus.getDefault().post(UserEventLogout())
                showToast(resources.getString(R.string.logoff_success))
                startActivity(Intent(this@LogOffActivityThree, MainActivity::class.java).apply {
                    // NEW_TASK with CLEAR_TASK removes every screen of the task, the log-off steps
                    // included, and leaves the new main screen alone.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                finish()
            }
        }, {
            withContext(Dispatchers.Main) { button.isEnabled = true }
        })
    }
}
