/*
 * Starts comparing the installed launcher apps through the view model. invoke shows a loading
 * indicator on mainActivity and turns the launcher apps reported for that activity into a JSON
 * array. It passes that array to back.viewModel.compareApps and then writes true under
 * data_store_have_authorized, in the same way as NavHostFragmentBackAuthorizeAction.
 */
package com.talradex.quickback.ui.home

import androidx.datastore.preferences.core.edit
import app.config.AppConfig
import app.base.launchSafely
import app.util.BooleanPrefWriter
import app.util.FloatPrefWriter
import app.util.PrefString
import app.util.PutDoubleValue
import app.util.PutIntPreferenceCoroutine
import app.util.PutLongValue
import app.util.PutStringSetValue
import app.util.getLauncherApps
import com.talradex.quickback.MyApplication
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.reflect.KClass

class NavHostFragmentBackPreJudgeAction(private val back: NavHostFragmentBack) : () -> Unit {
    override fun invoke() {
        back.mainActivity?.showLoading("")
        // When mainActivity is null, both the loading call and the launcher lookup are skipped,
        // and compareApps still receives an empty array.
        val features = JsonArray()
        (back.mainActivity?.getLauncherApps())?.forEach { f ->
            val feature = JsonObject()
            // Each map entry becomes one object, taken in the map's iteration order. For example,
            // an entry with key k and value v yields an object whose name is k and whose
            // feature_code is v.
            feature.addProperty("name", f.key)
            feature.addProperty("feature_code", f.value)
            features.add(feature)
        }
        back.viewModel.compareApps(features)
        launchSafely({
            val value = true
            // Fixed to Boolean::class, so only the BooleanPrefWriter branch runs.
            val type: KClass<*> = Boolean::class
            // Writes the value with the preference writer matching its type
            when (type) {
                Int::class -> AppConfig.getDataStore2(MyApplication.appContext()).edit(
                    PutIntPreferenceCoroutine("data_store_have_authorized", value, null))
                String::class -> AppConfig.getDataStore2(MyApplication.appContext()).edit(
                    PrefString("data_store_have_authorized", value, null))
                Boolean::class -> AppConfig.getDataStore2(MyApplication.appContext()).edit(
                    BooleanPrefWriter("data_store_have_authorized", value, null))
                Float::class -> AppConfig.getDataStore2(MyApplication.appContext()).edit(
                    FloatPrefWriter("data_store_have_authorized", value, null))
                Long::class -> AppConfig.getDataStore2(MyApplication.appContext()).edit(
                    PutLongValue("data_store_have_authorized", value, null))
                Double::class -> AppConfig.getDataStore2(MyApplication.appContext()).edit(
                    PutDoubleValue("data_store_have_authorized", value, null))
                Set::class -> AppConfig.getDataStore2(MyApplication.appContext()).edit(
                    PutStringSetValue("data_store_have_authorized", value, null))
                else -> throw IllegalArgumentException("Type not supported: ${Boolean::class.javaObjectType}")
            }
        })
    }
}
