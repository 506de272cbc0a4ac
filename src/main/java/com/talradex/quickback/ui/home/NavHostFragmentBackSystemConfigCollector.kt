/*
 * Unwraps each Preferences snapshot into the string stored under data_store_system_config and
 * passes it to the wrapped collector, emitting null when that key is not set.
 */
package com.talradex.quickback.ui.home

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.FlowCollector

class NavHostFragmentBackSystemConfigCollector(private val backCollector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val systemConfigKey = stringPreferencesKey("data_store_system_config")
        val systemConfig: String? = value[systemConfigKey]
        backCollector.emit(systemConfig)
    }
}
