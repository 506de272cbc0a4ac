/*
 * Collector adapter that reads the string stored under data_store_system_config from each
 * Preferences snapshot and passes it on downstream. It passes null when that key is absent.
 */
package com.talradex.quickback.ui.home

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

internal class SystemConfigCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val res = value[stringPreferencesKey("data_store_system_config")]
        collector.emit(res)
    }
}
