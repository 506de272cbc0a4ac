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

    val appName: String = WalleChannelReader.getChannel(MyApplication.appContext) ?: "Unknown"

    var userToken: String = ""
    val areaIps: MutableMap<String, AreaIP> = mutableMapOf()
}
