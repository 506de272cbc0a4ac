package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * Removes the string-set entry for key; it is not a function type, so it needs a wrapping lambda.
 */
class RemoveStringSetValue(private val key: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(stringSetPreferencesKey(key))
    }
}
