/*
 * Flow that turns a Preferences flow into the system config string by wrapping each downstream
 * collector in a SystemConfigCollector. Nothing is read until collect is called.
 */
package com.talradex.quickback.ui.home

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SystemConfigFlow(
    private val flow: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(SystemConfigCollector(collector))
    }
}
