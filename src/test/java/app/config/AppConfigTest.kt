/*
 * Writes a JSON string under the system-config key of AppConfig's dataStore on the application
 * context, then reads the same value back from the store's data flow.
 */
package app.config

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.talradex.quickback.MyApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    @Test
    fun valueWrittenToStoreIsReadBack() = runBlocking {
        // with(AppConfig) brings the dataStore extension property, which is declared inside
        // AppConfig, into scope for the application context.
        val store = with(AppConfig) { MyApplication.appContext.dataStore }
        val key = stringPreferencesKey("data_store_system_config")
        store.edit { it[key] = "{\"a\":1}" }
        assertEquals("{\"a\":1}", store.data.first()[key])
    }
}
