/*
 * Turns each Preferences snapshot from upstream into the string set stored under key, emitting a
 * new empty mutable set when the key is absent, so collectors never see null.
 */
package app.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * StringSet类型
 */
class StringSetPreferenceFlow constructor(
    private val upstream: Flow<Preferences>,
    private val key: String
) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect { preference ->
            collector.emit(preference[stringSetPreferencesKey(key)] ?: mutableSetOf())
        }
    }
}
