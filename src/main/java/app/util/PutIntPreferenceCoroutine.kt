package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

class PutIntPreferenceCoroutine constructor(
    private val key: String,
    private val value: Int
) {

    /**
     * Overwrites any existing int under key; the caller owns the MutablePreferences.
     */
    suspend operator fun invoke(preference: MutablePreferences) {
        preference[intPreferencesKey(key)] = value
    }
}
