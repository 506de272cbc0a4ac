/*
 * When its text is tapped, builds an intent for the in-app web screen with the full URL in the
 * "url" extra.
 */
package app.common.lib.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.api.ApiService
import com.talradex.quickback.ui.web.CommonH5Activity

/**
 * A link in a text (the privacy policy, the user agreement) that opens the page at
 * https:// + path in the in-app web screen. It keeps the colour the text gives it, unlined.
 */
open class ProtocolClickableSpan(private val context: Context, private val path: String) : ClickableSpan() {

    override fun onClick(widget: View) {
        val intent = Intent(context, CommonH5Activity::class.java)
        intent.putExtra("url", ApiService.httpsPrefix + path)
        // Starting an activity from a context that is not an activity needs NEW_TASK, and the
        // platform refuses the start without it.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun updateDrawState(ds: TextPaint) {
        // super is not called. ClickableSpan's default would recolour the text with the link
        // colour and underline it.
        ds.isUnderlineText = false
    }
}
