/*
 * Edit step for DataStore preferences that stores value as a Double under key. The cast runs only
 * when invoked, so a value of another type or null throws then.
 */
package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.doublePreferencesKey

class PutDoubleValue(private val key : String ,private val value:Any?) : suspend (MutablePreferences) -> Unit {
    /**
     * The third argument is ignored.
     */
    constructor(key: String, value: Any?, unused: Any?) : this(key, value)

    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[doublePreferencesKey(key)] = value as Double
    }
}
