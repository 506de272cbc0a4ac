package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

/**
 * Removes the Int entry for key; it is not a function type, so it needs a wrapping lambda.
 */
class RemoveIntValue(private val key: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(intPreferencesKey(key))
    }
}
