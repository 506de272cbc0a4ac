/*
 * share, authorize and showShareDialog all answer locally. Only the copy-link choice does real
 * work, every other platform name gets the not-installed toast, and authorize builds its tokens on
 * the spot. showShareDialog turns the share info into a JSON tree to read its title, content and
 * url by name, then maps the chosen row to a platform name for share. The init flag is only set
 * and read; none of the methods here checks it.
 */
package app.share

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.util.DeviceIdProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.talradex.quickback.R
import com.talradex.quickback.model.ShareInfo
import java.util.UUID

/**
 * Sharing and WeChat sign-in: a plain stand-in for the share SDK (not served to this build). It acts
 * as on a device without WeChat: sharing to WeChat friends ("weixin") or Moments ("circle") ends with
 * a "WeChat is not installed" message. WeChat sign-in answers the authorization itself: this device's
 * openid (made from its device id) and a fresh access token. Copying the link ("copyurl") puts it on
 * the clipboard.
 */
object UmengShare {

    @Volatile
    private var initialised = false

    fun init() {
        initialised = true
    }

    fun initUmeng() = init()

    fun isInit(): Boolean = initialised

    fun share(activity: Activity, platform: String, title: String?, desc: String?, link: String?) {
        // Any platform name other than "copyurl", not only "weixin" and "circle", gets the
        // not-installed toast.
        if (platform == "copyurl") {
            // runOnUiThread lets share be called from any thread; the clipboard work and the toast
            // run on the main thread.
            activity.runOnUiThread {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // A null title or link becomes an empty string; the title is only the clip's
                // label, and the link is the copied text.
                clipboard.setPrimaryClip(ClipData.newPlainText(title ?: "", link ?: ""))
                toast(activity, R.string.share_link_copied)
            }
        } else {
            activity.runOnUiThread { toast(activity, R.string.share_wechat_not_installed) }
        }
    }

    /** WeChat sign-in: [onResult] gets the token map ("access_token", "openid") on the main thread. */
    fun authorize(activity: Activity, onResult: (Map<String, String>?) -> Unit) {
        // nameUUIDFromBytes gives a name-based UUID, so the same device id always yields the same
        // openid, 32 hex characters once the dashes are dropped; the access token is random on
        // every call.
        val openId = UUID.nameUUIDFromBytes(DeviceIdProvider.getDeviceId().toByteArray()).toString().replace("-", "")
        activity.runOnUiThread { onResult(mapOf("access_token" to UUID.randomUUID().toString(), "openid" to openId)) }
    }

    /** The result of a WeChat screen, for the SDK: the stand-in starts none, so there is nothing to take. */
    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /** The share sheet for the server's share info (its title, content and url): WeChat friends, Moments, copy link. */
    fun showShareDialog(activity: Activity, info: ShareInfo?) {
        // The JSON tree gives the fields by their serialized names without ShareInfo's getters. A
        // null info, or one that does not serialize to an object, gives an empty object, so all
        // three texts become null.
        val json = info?.let { Gson().toJsonTree(it) }?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val title = text(json, "title")
        val content = text(json, "content")
        val url = text(json, "url")
        // platforms and labels must stay in the same order, since which indexes both.
        val platforms = arrayOf("weixin", "circle", "copyurl")
        val labels = arrayOf(
            activity.getString(R.string.share_wechat_friends),
            activity.getString(R.string.share_wechat_moments),
            activity.getString(R.string.share_copy_link)
        )
        AlertDialog.Builder(activity)
            .setTitle(R.string.share_title)
            .setItems(labels) { dialog, which ->
                dialog.dismiss()
                share(activity, platforms[which], title, content, url)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Only a primitive is read, so a missing, JSON null or nested field gives null; a number comes
     * back as its text.
     */
    private fun text(json: JsonObject, name: String): String? =
        json.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun toast(context: Context, message: Int) {
        // The application context is used so the toast holds no reference to the activity.
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }
}
