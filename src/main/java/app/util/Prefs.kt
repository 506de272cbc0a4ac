/*
 * Reads and writes typed values in the app's DataStore. The reader classes turn the store's
 * Preferences flow into a flow of one key's value. The writer classes are edit blocks that set one
 * key. getPreference, readPreference and putData read once or write through the application
 * context's store. Keys are built from a name and a type on each use, so the same name under two
 * types refers to two separate entries.
 */
package app.util

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import app.config.AppConfig
import com.talradex.quickback.MyApplication
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Readers: the stored value under key on every update of the store, or the type's zero when absent.
class IntPrefReader(private val upstream: Flow<Preferences>, private val key: String) :
    Flow<Int> by upstream.map({ it[intPreferencesKey(key)] ?: 0 })

/**
 * Each reader delegates to upstream.map, so every collector runs its own collection of the store,
 * starting with the value stored at that moment.
 */
class StringPrefReader(private val upstream: Flow<Preferences>, private val key: String) :
    Flow<String> by upstream.map({ it[stringPreferencesKey(key)] ?: "" })

class BooleanPrefReader(private val upstream: Flow<Preferences>, private val key: String) :
    Flow<Boolean> by upstream.map({ it[booleanPreferencesKey(key)] ?: false })

class FloatPrefReader(private val upstream: Flow<Preferences>, private val key: String) :
    Flow<Float> by upstream.map({ it[floatPreferencesKey(key)] ?: 0f })

typealias BooleanPrefFlow = BooleanPrefReader
typealias DoublePrefReader = DoublePreferenceFlow
typealias LongPrefReader = LongPreferenceFlow
typealias StringSetPrefReader = StringSetPreferenceFlow

// Writers, handed to DataStore.edit; the third argument of their callers is unused.
class BooleanPrefWriter(private val key: String, private val value: Any?, unused: Any? = null) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // The cast throws ClassCastException when value is not a Boolean, and the edit then fails
        // without writing. The Float and String writers behave the same for their types.
        preferences[booleanPreferencesKey(key)] = value as Boolean
    }
}

class FloatPrefWriter(private val key: String, private val value: Any?, unused: Any? = null) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[floatPreferencesKey(key)] = value as Float
    }
}

class PrefString(private val key: String, private val value: Any?, unused: Any? = null) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[stringPreferencesKey(key)] = value as String
    }
}

/**
 * A getter, so each use asks AppConfig for the application context's store at that moment.
 */
private val store get() = AppConfig.dataStore(MyApplication.appContext)

/** Reads the value stored under key in the app's store (false, 0 or "" when there is none). */
suspend inline fun <reified T : Any> getPreference(key: String): T = readPreferenceOf(key, T::class.javaObjectType)

/**
 * The same as getPreference under another name. Reified T passes its boxed class: Int gives
 * java.lang.Integer.
 */
suspend inline fun <reified T : Any> readPreference(key: String): T = readPreferenceOf(key, T::class.javaObjectType)

@Suppress("UNCHECKED_CAST")
suspend fun <T> readPreferenceOf(key: String, type: Class<T>): T {
    // first() takes the store's current snapshot, so this reads once rather than following
    // updates.
    val prefs = store.data.first()
    // Matches on the boxed Java class. Boolean, Int and Float read keys of their own type, and any
    // other class reads a String key.
    return when (type) {
        java.lang.Boolean::class.java -> prefs[booleanPreferencesKey(key)] ?: false
        java.lang.Integer::class.java -> prefs[intPreferencesKey(key)] ?: 0
        java.lang.Float::class.java -> prefs[floatPreferencesKey(key)] ?: 0f
        else -> prefs[stringPreferencesKey(key)] ?: ""
    } as T
}

/** Stores a Boolean, Int, Float or String under key in the app's store. */
suspend fun putData(key: String, value: Any) {
    store.edit {
        // A value that is not a Boolean, Int or Float is stored as its toString under a String
        // key, so a Long 5 is kept as "5".
        when (value) {
            is Boolean -> it[booleanPreferencesKey(key)] = value
            is Int -> it[intPreferencesKey(key)] = value
            is Float -> it[floatPreferencesKey(key)] = value
            else -> it[stringPreferencesKey(key)] = value.toString()
        }
    }
}

/** Stores the user's answer to the installed-apps consent. */
suspend fun setAuthorized(value: Boolean) = putData("data_store_have_authorized", value)

/** The signed-in user's token. */
object TokenStorage {
    // Read from User.loginToken on each access; nothing is cached here.
    val accessToken: String? get() = com.talradex.quickback.model.User.loginToken
}
