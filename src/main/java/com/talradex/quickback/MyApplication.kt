package com.talradex.quickback

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import app.util.ActivityStack
import app.util.LanguageSettings
import java.io.File

class MyApplication : Application() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LanguageSettings.attach(base))
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The SDKs start only after the privacy consent (SplashActivity), not here.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = ActivityStack.push(activity)
            override fun onActivityResumed(activity: Activity) = ActivityStack.push(activity)
            override fun onActivityDestroyed(activity: Activity) = ActivityStack.remove(activity)
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    fun getContext(): Context = this

    /** The activity on top, or the application while none is shown. */
    fun activity(): Context = ActivityStack.topActivity() ?: this

    /** Installed browsers: their traffic goes through the tunnel with the chosen apps. */
    fun getBrowserPackages(): List<String> =
        packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), PackageManager.MATCH_ALL)
            .map { it.activityInfo.packageName }.distinct()

    /** The Unix socket on which the tunnel engine answers its stats. */
    fun getLocalSocketFile(): File = File(filesDir, "agotoz.sock")

    companion object {
        lateinit var instance: MyApplication
        val context: Context get() = instance
        val appContext: Context get() = instance

        @JvmName("instanceOf") fun getInstance(): MyApplication = instance
        @JvmName("contextOf") fun getContext(): Context = instance
        @JvmName("appContextOf") fun getAppContext(): Context = instance
        fun appContext(): Context = instance
        fun getApp(): Application = instance
    }
}
