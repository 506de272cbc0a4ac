package app.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/** The app's preferences store (the one AppConfig keeps). */
val Context.dataStore: DataStore<Preferences> get() = AppConfig.dataStore(this)

/** The distribution channel. */
fun getChannelId(): String = AppConfig.appName

/** The global app id: the route chosen in the route picker, else the terminal config's. */
fun getGlobalAppId(): String = AppConfig.userToken
