package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey

/**
 * Removes the Long entry for key; it is not a function type, so it needs a wrapping lambda.
 */
class RemoveLongValue(private val key: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(longPreferencesKey(key))
    }
}
