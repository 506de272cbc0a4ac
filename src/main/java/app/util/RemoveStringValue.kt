package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Removes the String entry for key; it is not a function type, so it needs a wrapping lambda.
 */
class RemoveStringValue(private val key: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(stringPreferencesKey(key))
    }
}
