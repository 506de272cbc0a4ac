/*
 * Turns each Preferences snapshot from upstream into the long stored under key and emits it in
 * that order, emitting 0L whenever the key is absent.
 */
package app.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongPreferenceFlow constructor(
    private val upstream: Flow<Preferences>,
    private val key: String
) : Flow<Long> {

    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect { preference ->
            collector.emit(preference[longPreferencesKey(key)] ?: 0L)
        }
    }
}
