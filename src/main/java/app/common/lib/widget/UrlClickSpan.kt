package app.common.lib.widget

import android.content.Context

/** ProtocolClickableSpan under the name the Java register screen uses. */
class UrlClickSpan(context: Context, path: String) : ProtocolClickableSpan(context, path)
