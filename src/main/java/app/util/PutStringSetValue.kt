package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * Edit step that stores value as a string set under key; only the Set itself is checked, not the
 * type of its elements.
 */
class PutStringSetValue(private val key : String ,private val value:Any?) : suspend (MutablePreferences) -> Unit {
    /**
     * The third argument is ignored.
     */
    constructor(key: String, value: Any?, unused: Any?) : this(key, value)

    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[stringSetPreferencesKey(key)] = value as Set<String>
    }
}
