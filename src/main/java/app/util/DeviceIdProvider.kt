/*
 * Gives one device identifier per process. The first call reads it from the DataStore; if none is
 * stored, it takes ANDROID_ID or a random UUID and stores that. The result is cached in id.
 * getDeviceId, getImei and deviceId all go through initOaid with the application context.
 */
package app.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.config.AppConfig
import com.talradex.quickback.MyApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.util.UUID

/**
 * The device's identifier, sent as "imei": a real IMEI cannot be read on Android 10 and later, so it
 * is the ANDROID_ID (or a random id where there is none), kept under data_store_oaid.
 */
object DeviceIdProvider {
    private val key = stringPreferencesKey("data_store_oaid")
    private var id: String? = null

    @SuppressLint("HardwareIds")
    fun initOaid(context: Context): String = id ?: runBlocking {
        val store = with(AppConfig) { context.dataStore }
        // An empty stored value counts as none, so a new id is taken and written over it.
        store.data.first()[key]?.takeIf { it.isNotEmpty() } ?: (
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString()
            ).also { value -> store.edit { it[key] = value } }
    }.also { id = it }

    fun getDeviceId(): String = initOaid(MyApplication.appContext)

    fun getImei(): String = getDeviceId()

    @get:JvmName("deviceIdValue")
    val deviceId: String get() = getDeviceId()
}
