package app.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.talradex.quickback.MyApplication
import com.talradex.quickback.model.AreaIP
import com.meituan.android.walle.WalleChannelReader

object AppConfig {
    /**
     * The store name comes from the package name, so each application id keeps its own preferences
     * file.
     */
    val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "${MyApplication.appContext.packageName}_DataStore")

    @get:JvmName("appNameValue")
    val appName: String = WalleChannelReader.getChannel(MyApplication.appContext) ?: "Unknown"

    @get:JvmName("userTokenValue") @set:JvmName("userTokenSet")
    var userToken: String = ""
    val areaIps: MutableMap<String, AreaIP> = mutableMapOf()

    /** Java and Kotlin callers reach the object as AppConfig.instance too. */
    @JvmField val instance: AppConfig = this

    @JvmStatic fun getAppName(): String = appName
    fun channelId(): String = appName

    /** The global app id (the chosen route), kept under this name by its callers. */
    fun getUserToken(): String = userToken
    fun setUserToken(value: String) {
        userToken = value
    }

    /** The app's one preferences store, under every name its callers use. */
    fun dataStore(context: Context): DataStore<Preferences> = context.dataStore
    fun dataStore2(context: Context): DataStore<Preferences> = context.dataStore
    @JvmName("storeOf") fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore
    fun getDataStore2(context: Context): DataStore<Preferences> = context.dataStore
}
