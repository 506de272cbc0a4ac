package app.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

/** The app's preferences store, in the call form (beside the property in ConfigExt.kt). */
fun Context.getDataStore(): DataStore<Preferences> = AppConfig.dataStore(this)
