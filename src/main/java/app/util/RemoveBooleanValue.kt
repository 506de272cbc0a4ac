/*
 * Removes the Boolean entry for key; it is not a function type, so it needs a wrapping lambda.
 */
package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey

class RemoveBooleanValue(private val key: String) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(booleanPreferencesKey(key))
    }
}
