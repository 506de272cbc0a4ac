package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.doublePreferencesKey

/**
 * Removes the Double entry for key; it is not a function type, so it needs a wrapping lambda.
 */
class RemoveDoubleValue(private val key: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(doublePreferencesKey(key))
    }
}
