package com.talradex.quickback.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * The preference-key makers under the names LogCat and SpeederFragment call them by: datastore's
 * own PreferencesKeys is the Java-side file class of stringPreferencesKey/stringSetPreferencesKey,
 * which Kotlin code cannot name.
 */
object PreferencesKeys {
    fun stringKey(name: String): Preferences.Key<String> = stringPreferencesKey(name)
    fun stringSetKey(name: String): Preferences.Key<Set<String>> = stringSetPreferencesKey(name)
}
