/*
 * Turns each Preferences snapshot from upstream into the double stored under key and emits it in
 * that order, emitting 0.0 whenever the key is absent.
 */
package app.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DoublePreferenceFlow constructor(
    private val upstream: Flow<Preferences>,
    private val key: String
) : Flow<Double> {

    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect { preference ->
            collector.emit(preference[doublePreferencesKey(key)] ?: 0.0)
        }
    }
}
