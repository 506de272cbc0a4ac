/*
 * Shows the screen after a submission and loads a remote image into iv_ke_fu. Both the bottom
 * button and the title bar's back action pop the activity stack to UpgradeEnterpriseActivity and
 * then finish this screen.
 */
package com.talradex.quickback.ui.my

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import app.api.ApiService
import app.base.launch
import app.util.ActivityStack
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import com.talradex.quickback.widget.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CommitSuccessActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_commit_success

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.btn_back_personal).setOnClickListener {
            ActivityStack.instance.popTo(UpgradeEnterpriseActivity::class.java)
            finish()
        }
        findViewById<TitleBar>(R.id.title_bar).setOnBackClickListener {
            ActivityStack.instance.popTo(UpgradeEnterpriseActivity::class.java)
            finish()
        }
        launch({
            try {
                // execute() blocks until the response arrives; a non-successful status ends the
                // coroutine without touching the image, and any exception is caught below.
                val response = ApiService.getInstance().fetchUrl("https://api.backend.example/static/img/bkefu.jpg").execute().takeIf { it.isSuccessful } ?: return@launch
                val body: okhttp3.ResponseBody? = response.body()
                val bitmap = BitmapFactory.decodeStream(body?.byteStream())
                // The bitmap is set on the main thread because views may only be changed there;
                // decodeStream yields null for a body it cannot decode.
                withContext(Dispatchers.Main) {
                    findViewById<ImageView>(R.id.iv_ke_fu).setImageBitmap(bitmap)
                }
            } catch (e: Exception) {

            }
        })
    }
}
