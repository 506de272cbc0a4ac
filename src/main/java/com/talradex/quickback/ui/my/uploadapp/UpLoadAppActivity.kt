/*
 * Sends the text the user typed as feedback and closes with a confirmation once the request
 * succeeds. submit checks the text first, then guards with the sending flag so repeated taps
 * during one request send it only once; both the success and the error path clear the flag.
 */
package com.talradex.quickback.ui.my.uploadapp

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import app.api.ApiService
import app.base.launchRequest
import app.util.showToast
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Upload an app": the user names an app to be added; it is sent as a suggestion (feedback) and
 * confirmed. Opened from the drawer and from an empty search or recommendation list.
 */
class UpLoadAppActivity : BaseActivity() {

    private var sending = false

    override fun getLayoutId(): Int = R.layout.activity_upload_app

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tv_upload_submit).setOnClickListener { submit() }
    }

    private fun submit() {
        // Surrounding spaces are cut, so a text of only spaces counts as empty and is not sent.
        val content = findViewById<EditText>(R.id.et_upload_app).text.toString().trim()
        if (content.isEmpty()) {
            showToast(getString(R.string.upload_app_empty))
            return
        }
        if (sending) return
        sending = true
        launchRequest({
            ApiService.getInstance().submitFeedback(mapOf("content" to content))
            withContext(Dispatchers.Main) {
                sending = false
                showToast(getString(R.string.upload_app_done))
                finish()
            }
        }, {
            // The shared handler has already shown the error; the text stays for another try.
            sending = false
        })
    }
}
