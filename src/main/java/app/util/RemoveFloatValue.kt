package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.floatPreferencesKey

/**
 * Removes the Float entry for key; it is not a function type, so it needs a wrapping lambda.
 */
class RemoveFloatValue(private val key: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(floatPreferencesKey(key))
    }
}
