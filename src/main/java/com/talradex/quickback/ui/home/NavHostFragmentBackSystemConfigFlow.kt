/*
 * Exposes the system config string of a preference flow. Every collect collects backFlow again,
 * and each snapshot is mapped by NavHostFragmentBackSystemConfigCollector.
 */
package com.talradex.quickback.ui.home

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NavHostFragmentBackSystemConfigFlow (private val backFlow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        backFlow.collect(NavHostFragmentBackSystemConfigCollector(collector))
    }
}
