/*
 * Top-level Kotlin helpers, exposed to Java as the ExtKt class, for click throttling, analytics
 * and error reporting, toasts and dialogs, density adaptation, and package and URL queries. The
 * two tracking functions and uploadException run their network calls inside launchRequest, so
 * failures go to its onError path, not to the caller. Click throttling keeps its interval and
 * last-click time as tags on the view itself, so no state is held here. The dialog helpers build a
 * BottomDialog or a plain Dialog and close it themselves after running the caller's callback.
 */
@file:JvmName("ExtKt")

package app.util

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Paint
import android.os.Build
import android.view.ActionMode
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentManager

import com.talradex.quickback.MyApplication
import com.talradex.quickback.R
import com.talradex.quickback.model.User
import com.umeng.analytics.MobclickAgent

import app.api.ApiService
import app.base.launchRequest
import app.config.AppConfig
import app.ui.BottomDialog

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import me.jessyan.autosize.AutoSizeCompat

import java.util.LinkedHashMap
import java.util.regex.Pattern

fun uploadException(exceptionMsg:String){
    // The log line puts the current user's mobile number and a timestamp in front of the message,
    // in the form "Android----> 《mobile》--time -message".
    launchRequest(
        block = {
            val params= mutableMapOf<String,String>()
            params["exception_mes"]="Android----> 《${User.user.mobile}》--${DateUtils.format("yyyy-MM-dd HH:mm:ss")} -$exceptionMsg"
            ApiService.getInstance().uploadExceptionLog(params)
        }
    )
}

fun <T : View> T.singleClick(delay: Long = 500, block: (T) -> Unit) {
    // The interval is stored on the view before the listener is set, so isClickAllowed reads this
    // delay on the first click.
    clickInterval = delay
    this.setOnClickListener { if (isClickAllowed()) block(this) }
}

internal var <T : View> T.clickInterval: Long
    get() = if (getTag(R.id.view_click_interval) != null) getTag(R.id.view_click_interval) as Long else -1
    set(millis) = setTag(R.id.view_click_interval, millis)

internal var <T : View> T.lastClickTime: Long
    get() = if (getTag(R.id.view_click_last_time) != null) getTag(R.id.view_click_last_time) as Long else 0
    set(timeMillis) = setTag(R.id.view_click_last_time, timeMillis)

/**
 * With no interval tag the interval reads as -1, so every click passes. The first click always
 * passes because the last time starts at 0.
 */
fun <T : View> T.isClickAllowed(): Boolean {
    val currentTime = System.currentTimeMillis()
    val allowClick = currentTime - lastClickTime >= clickInterval
    // This is updated even when a click is rejected, so rapid tapping pushes the window forward.
    // With delay 500, clicks at 1000, 1300 and 1700 ms give allowed, rejected, rejected (400 <
    // 500).
    lastClickTime = currentTime
    return allowClick

}

/**
 * 埋点统计
 */
fun Context.trackEvent(eventId: String, params: Map<String, Any> = mapOf()) {
    // The imei field is added only when params is non-empty. An empty map sends the bare event id.
    if (params.isEmpty()) {
        MobclickAgent.onEvent(this, eventId)
    } else {
        // A copy is made so the caller's map is not changed.
        val map = params.toMutableMap()
        map["imei"] = DeviceIdProvider.getImei()
        MobclickAgent.onEventObject(this, eventId, map)
    }
}

/**
 * dp to px
 */

val Int.dpToPx:Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Same as the property: it uses the system display density and truncates. At density 2.75, 10
 * becomes 27.5 and then 27.
 */
fun Int.dpToPx(): Int = dpToPx

fun formatDuration(sec: Long): String {
    // Splits seconds into days, hours, minutes and seconds. For example, 90061 gives 1天1时1分1秒.
    return "${sec / (3600 * 24)}天${(sec % (3600 * 24)) / 3600}时${sec % 3600 / 60}分${sec % 60}秒"
}

fun Context.trackGaEvent(params:MutableMap<String, String>){

    // This writes the common fields into the caller's own map, so later reads of that map see
    // them. cd3 is built from clientId after clientId is set.
    launchRequest(
        block = {
            params["clientId"]= DeviceIdProvider.getImei()
            params["campaignSource"]="android"
            params["campaignMedium"]=if(AppConfig.getAppName()=="Unknown") "direct" else AppConfig.getAppName()
            //app版本号
            params["applicationVersion"]=getAppVersionName(MyApplication.appContext)
            //app包名
            params["applicationId"]="com.example.app"
            //app名称
            params["applicationName"]="quickbackapp"
            params["cd3"]="android_"+params["clientId"]
            val ctime=Crypto.encrypt(System.currentTimeMillis().toString()) ?: ""

            ApiService.getInstance().reportAnalyticsEvent("false",ctime,params)
        },
        onError = {
            logE(it.message.toString())
        }
    )
}

fun Context.trackGaPageView(params:MutableMap<String, String>){
    // Builds the same fields as trackGaEvent, but reports to the pageview endpoint.
    launchRequest(
        block = {
            params["clientId"]= DeviceIdProvider.getImei()
            params["campaignSource"]="android"
            params["campaignMedium"]=if(AppConfig.getAppName()=="Unknown") "direct" else AppConfig.getAppName()
            //app版本号
            params["applicationVersion"]=getAppVersionName(MyApplication.appContext)
            //app包名
            params["applicationId"]="com.example.app"
            //app名称
            params["applicationName"]="quickbackapp"
            params["cd3"]="android_"+params["clientId"]
            val ctime=Crypto.encrypt(System.currentTimeMillis().toString()) ?: ""
            ApiService.getInstance().reportPageview("false",ctime,params)
        },
        onError = {
            logE(it.message.toString())
        }
    )
}

/**
 * 获取app版本号
 */
fun getAppVersionName(context: Context): String {
    // Returns an empty string when the package lookup fails or versionName is null.
    return try {
        val packageManager = context.applicationContext
                .packageManager
        val packageInfo = packageManager.getPackageInfo(
                context.packageName, 0
        )
        packageInfo.versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        logE(e.message.toString())
        ""
    }
}

/**
 * 判断指定服务是否正在运行（传入服务的完整类名）
 */
fun Context.isServiceRunning(clsName: String): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Int.MAX_VALUE means the result is not capped. The match is on the full class name.
    for (serviceInfo in manager.getRunningServices(Int.MAX_VALUE)) {
        if (clsName == serviceInfo.service.className) {
            return true
        }
    }
    return false
}

/**
 * 收起键盘
 */
fun Context.hideKeyboard(view: View) {
    val mInput = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses the window token of the given view, so the view must be attached to a window.
    mInput.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * 弹出轻量文本Toast
 */
fun showToast(msg: String) {
    // Messages that are empty or only whitespace are dropped.
    if (msg.trim().isEmpty()) {
        return
    }
    // Global density is adapted again before the toast view is inflated, so its dimensions use the
    // adapted density.
    AutoSizeCompat.autoConvertDensityOfGlobal(MyApplication.appContext.resources)
    val newToast = Toast(MyApplication.appContext)
    val view = LayoutInflater.from(MyApplication.appContext).inflate(R.layout.app_toast_message, null)
    view.findViewById<TextView>(R.id.tv_msg).text = msg
    newToast.view = view
    newToast.setGravity(Gravity.CENTER, 0, 0)
    newToast.duration = Toast.LENGTH_SHORT
    newToast.show()
}

/**
 * 弹出带确认弹框
 */

fun showConfirmDialog(manager: FragmentManager?,content:CharSequence,confirm:String,title: String = "加速失败",@DrawableRes icon:Int=R.drawable.ic_warn, listener: (index: Int) -> Unit) {
    // Confirm calls the listener with 1 and cancel calls it with 0. Each one dismisses after the
    // listener returns.
    val dialog = BottomDialog().apply {
        setStyle(R.style.AppDialogStyle)
        setLayout(R.layout.dialog_confirm_message)
        setImage(R.id.img_view,icon)
        setText(R.id.title,title)
        setText(R.id.message, content)
        setText(R.id.confirm, confirm)
        setButtonBackground(R.id.confirm, R.drawable.selector_textview_primary_400)
        setClickListener(R.id.confirm) {
            listener(1)
            dismiss()
        }
        setClickListener(R.id.cancel) {
            listener(0)
            dismiss()
        }
    }
    // The manager must be non-null, because the !! throws when it is null.
    dialog.show(manager!!)
}

/**
 * 弹出正常弹窗
 */
fun AppCompatActivity.showNormalDialog(content:String,cancel:String,confirm:String,onCancel:(()->Unit)?,onConfirm:(()->Unit)?,cancelable:Boolean) {
    BottomDialog().apply {
        setStyle(R.style.AppDialogStyle_Round_Border)
        setLayout(R.layout.dialog_normal_message)
        setText(R.id.title, content)
        setText(R.id.tv_cancel, cancel)
        setText(R.id.tv_confirm, confirm)
        // The cancelable flag is passed to setCancelable. Null callbacks just dismiss the dialog.
        this.setCancelable(cancelable)
        setClickListener(R.id.tv_cancel) {
            onCancel?.invoke()
            dismiss()
        }
        setClickListener(R.id.tv_confirm) {
            onConfirm?.invoke()
            dismiss()
        }
        show(this@showNormalDialog.supportFragmentManager)
    }
}

/**
 * 文本选择菜单显示期间临时调整屏幕适配密度
 */
fun EditText.setActionModeCallback() {
    val callback = object : ActionMode.Callback {
        override fun onCreateActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
            // While the text menu is open, density is switched using AutoSize with 720 and the
            // base-on-width flag set to false.
            AutoSizeCompat.autoConvertDensity(this@setActionModeCallback.resources,720f,false)
            // Returning true lets the action mode start.
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode?, menu: Menu?): Boolean {
            // Returning false means the menu needs no update.
            return false
        }

        override fun onActionItemClicked(actionMode: ActionMode?, menuItem: MenuItem?): Boolean {
            // Returning false leaves item handling to the default behavior.
            return false
        }

        override fun onDestroyActionMode(actionMode: ActionMode?) {
            // When the menu closes, the global adaptation is restored.
            AutoSizeCompat.autoConvertDensityOfGlobal(this@setActionModeCallback.resources)
        }
    }
    // Insertion callbacks exist only from API 23, while selection callbacks are set on all
    // versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setCustomInsertionActionModeCallback(callback)
    }
    setCustomSelectionActionModeCallback(callback)
}

/**
 * Each read builds a new flow starting at "" and installs a new listener, which replaces the one
 * before it. Only the latest flow returned receives text changes.
 */
val SearchView.queryFlow: StateFlow<String>
    get() = MutableStateFlow("").apply {
        setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submit is consumed and does not change the value.
            override fun onQueryTextSubmit(query: String?) = true
            override fun onQueryTextChange(newText: String): Boolean {
                value = newText
                return true
            }
        })
    }

fun extractHost(url: String): String {
    val pattern = Pattern.compile("^http[s]?:\\/\\/(.*?)([:\\/]|\$)")
    val matcher = pattern.matcher(url)
    return if (matcher.find()) {
        matcher.group(1)
    } else {
        ""
    }
}

/**
 * 获取外部应用列表
 */
fun Context.getLauncherApps(): Map<String, String> {
    val pkgMap: MutableMap<String, String> = LinkedHashMap()
    val intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
    // From API 23, MATCH_ALL is passed so the query is not limited to default matches.
    val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
    } else {
        packageManager.queryIntentActivities(intent, 0)
    }
    for (resolveInfo in resolveInfos) {
        val activityInfo = resolveInfo.activityInfo
        // Activities of system apps, those with a non-zero FLAG_SYSTEM bit, are skipped.
        val isSys = activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM
        if (isSys > 0) {
            continue
        }else{
            // The map is keyed by label, so two apps with the same label keep only the later one.
            // LinkedHashMap keeps the query order.
            pkgMap[activityInfo.loadLabel(packageManager).toString()] = resolveInfo.activityInfo.packageName

        }
    }
    return pkgMap
}

fun TextView.setTextStrokeWidth(strokeWidth:Float){
    paint.strokeWidth=strokeWidth
    // FILL_AND_STROKE makes the glyphs thicker by the stroke width.
    paint.style=Paint.Style.FILL_AND_STROKE
}

fun Activity.showWebViewDialog(callback:(Dialog,String)->Unit){
    // The dialog is shown before its content is set. The view is attached below, after the WebView
    // is set up.
    val dialog= Dialog(this, R.style.AppDialogStyle_Full)
    dialog.show()
    val inflate = LayoutInflater.from(this).inflate(R.layout.layout_webview_dialog, null)
    val web_view=inflate.findViewById<WebView>(R.id.web_view)
    val webSettings=web_view.settings
    webSettings.loadWithOverviewMode =false
    webSettings.saveFormData = true
    webSettings.setSupportZoom(true)
    webSettings.builtInZoomControls = true
    webSettings.displayZoomControls=false
    webSettings.cacheMode = WebSettings.LOAD_DEFAULT
    webSettings.useWideViewPort = true
    web_view.setInitialScale(100)

    //打开js支持
    webSettings.javaScriptEnabled = true
    //加载网络图片
    webSettings.blockNetworkImage = false
    //存储js缓存
    webSettings.domStorageEnabled = true
    //自适应屏幕
    webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
    // The page calls window.android.graphRes(data). The callback gets the dialog and data first,
    // and the dialog is dismissed after that.
    web_view.addJavascriptInterface(object {
        @JavascriptInterface
        fun graphRes(data:String) {
            callback(dialog,data)
            dialog.dismiss()
        }
    }, "android")
    // Both the color and the background alpha are cleared, so the page is drawn over a transparent
    // background.
    web_view.setBackgroundColor(0)
    web_view.background.alpha = 0
    web_view.loadUrl( ApiService.baseUrl+"app.example/views/graphcode/update")
    dialog.setContentView(inflate)
//获取窗口管理对象
    val windowManager = window.windowManager
//获取屏幕对象
    val display = windowManager.defaultDisplay
//获取对话框当前的参数值
    val layoutParams = dialog.window?.attributes
    // The window is stretched to the full display size.
    layoutParams?.width = display.width //宽度为屏幕的宽度
    layoutParams?.height = display.height
    dialog.window?.attributes = layoutParams

    // The back key is consumed, both down and up, so the dialog closes only through graphRes.
    dialog.setOnKeyListener { dialogInterface: DialogInterface, i: Int, keyEvent: KeyEvent ->
        (i == KeyEvent.KEYCODE_BACK)
    }


}

fun logE(msg: String) {
}
