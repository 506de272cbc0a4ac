/*
 * Fills a message screen in two steps: onCreate sets the title from the extras at once, then one
 * request reads the message and switches to the main thread to write the views. Without an id only
 * the title shows.
 */
package com.talradex.quickback.ui.message

import android.os.Bundle
import android.widget.TextView
import app.api.ApiService
import app.base.launchRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talradex.quickback.R
import com.talradex.quickback.base.BaseActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One message (extras "id" and "title"): the title shows at once; reading it from the server
 * marks it read there and fills in its time and text.
 */
class MessageDetailActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_message_detail

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tv_message_title).text = intent.getStringExtra("title")
        val id = intent.getStringExtra("id") ?: return
        launchRequest({
            val data = ApiService.getInstance().getMessage(id).data ?: return@launchRequest
            // The response data is turned into a Gson tree so its fields can be read by name; data
            // that is not a JSON object ends the request with the views untouched.
            val message = Gson().toJsonTree(data) as? JsonObject ?: return@launchRequest
            val content = message.getAsJsonObject("message")
            withContext(Dispatchers.Main) {
                // The screen may be closed before the answer comes; its views are then left alone.
                if (isDestroyed) return@withContext
                // The server's title replaces the one from the extras only when it is a plain
                // value, while a missing time or text leaves that view empty.
                content?.get("title")?.takeIf { it.isJsonPrimitive }?.let { findViewById<TextView>(R.id.tv_message_title).text = it.asString }
                findViewById<TextView>(R.id.tv_message_time).text = message.get("created_at")?.takeIf { it.isJsonPrimitive }?.asString
                findViewById<TextView>(R.id.tv_message_content).text = content?.get("content")?.takeIf { it.isJsonPrimitive }?.asString
            }
        })
    }
}
