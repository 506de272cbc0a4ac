package com.talradex.quickback.ui.home

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.MutableLiveData
import app.api.ApiService
import app.config.AppConfig
import app.home.IndexViewModel
import app.util.ActivityUtil
import app.util.AdManager
import app.util.getLauncherApps
import app.util.showNormalDialog
import com.google.gson.JsonArray
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.TrafficStatsGo
import com.talradex.quickback.model.User

// The call forms NavHostFragment, NavHostFragmentBack and their helper files use for the shared
// classes; each one forwards to the single implementation.

fun ApiService.Companion.getHttpsPrefix(): String = httpsPrefix
fun ApiService.Companion.getUrlPrefix(): String = httpsPrefix
fun ApiService.Companion.getBaseUrl(): String = baseUrl
fun ApiService.Companion.getDnsServer(): String = dnsHost
fun ApiService.Companion.getRouteApi(): String = routeBoxUrl

/** The tunnel's running flag as a call. */
fun TrafficStatsGo.isRunning(): Boolean = isRunning

/** The app's store, as a plain call. */
fun getDataStore(context: Context): DataStore<Preferences> = AppConfig.getDataStore2(context)

/** The installed launcher apps (label to package name), as a plain call. */
fun getLauncherApps(context: Context): Map<String, String> = context.getLauncherApps()

/**
 * The two-button dialog with the home screen's argument names: noCallBack is the left button,
 * yesCallBack the right one, cancel whether a tap outside closes it.
 */
fun AppCompatActivity.showNormalDialog(
    content: String,
    left: String,
    right: String,
    noCallBack: (() -> Unit)?,
    yesCallBack: (() -> Unit)?,
    cancel: Boolean,
) = showNormalDialog(content, left, right, onCancel = noCallBack, onConfirm = yesCallBack, cancelable = cancel)

// IndexViewModel members under the names the two home fragments call them by.
fun IndexViewModel.uploadAppsNow() = loadUserApps()
fun IndexViewModel.loadMyApps() = loadUserApps()
val IndexViewModel.packageList: MutableLiveData<List<AppBean>> get() = userApps
val IndexViewModel.myApps: MutableLiveData<List<AppBean>> get() = userApps
fun IndexViewModel.upload(apps: JsonArray) = compareApps(apps)
fun IndexViewModel.matchLocalApps(apps: JsonArray) = compareApps(apps)
fun IndexViewModel.submitFeatures(apps: JsonArray) = compareApps(apps)
fun IndexViewModel.submitPreJudge(apps: JsonArray) = compareApps(apps)
val IndexViewModel.matchedApps: MutableLiveData<List<AppBean>> get() = compareResult
val IndexViewModel.matchFailed: MutableLiveData<Any> get() = compareError
fun IndexViewModel.addUserApps(ids: List<Int>) = addUserBatchApps(ids.toIntArray())
fun IndexViewModel.addApps(ids: IntArray) = addUserBatchApps(ids)
val IndexViewModel.addAppsSuccess: MutableLiveData<Any> get() = batchAppsResult
val IndexViewModel.addAppsFailed: MutableLiveData<Any> get() = addBatchError
fun IndexViewModel.loadUser() = updateUserInfo()
fun IndexViewModel.prepareSpeed() = updateUserInfo()
val IndexViewModel.speedUser: MutableLiveData<User> get() = user
fun IndexViewModel.bindDevice() = bindDevices()
fun IndexViewModel.requestAuthCode() = bindDevices()
val IndexViewModel.authCode: MutableLiveData<Any> get() = deviceList
val IndexViewModel.speedFailed: MutableLiveData<Any> get() = bindDevicesError
val IndexViewModel.authFailed: MutableLiveData<Any> get() = userError
