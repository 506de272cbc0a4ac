package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.intPreferencesKey

class PutIntPreferenceCoroutine constructor(
    private val key: String,
    private val value: Int
) : suspend (MutablePreferences) -> Unit {
    /** The form its callers use: the value must be an Int, the third argument is unused. */
    constructor(key: String, value: Any?, unused: Any?) : this(key, value as Int)

    /**
     * Overwrites any existing int under key; the caller owns the MutablePreferences.
     */
    override suspend operator fun invoke(preference: MutablePreferences) {
        preference[intPreferencesKey(key)] = value
    }
}
