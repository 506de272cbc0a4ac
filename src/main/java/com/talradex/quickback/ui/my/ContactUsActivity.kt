/*
 * Fetches a contact image from the server when the screen is created and displays it in
 * iv_wx_code.
 */
package com.talradex.quickback.ui.my

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import app.api.ApiService
import app.base.launch
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactUsActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_contact_us

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launch({
            try {
                // A non-successful response returns from the launch block, and exceptions from the
                // request or decoding are caught, so in both cases the view keeps whatever the
                // layout gave it.
                val response = ApiService.getInstance().fetchUrl("https://api.backend.example/static/img/kefu.jpeg").execute().takeIf { it.isSuccessful } ?: return@launch
                val body: okhttp3.ResponseBody? = response.body()
                val bitmap = BitmapFactory.decodeStream(body?.byteStream())
                withContext(Dispatchers.Main) {
                    findViewById<AppCompatImageView>(R.id.iv_wx_code).setImageBitmap(bitmap)
                }
            } catch (e: Exception) {
            }
        })
    }

}
