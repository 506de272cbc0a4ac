/*
 * Stores the authorized flag by writing true under the key data_store_have_authorized in the
 * DataStore that AppConfig returns for the application context. A when over the value's KClass
 * picks the matching typed Preferences key. preJudgeSaveCoroutine writes the same key the same
 * way.
 */
package com.talradex.quickback.ui.home

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.config.AppConfig
import com.talradex.quickback.MyApplication
import kotlin.reflect.KClass

// 按值的类型写入偏好数据，记录为已授权
suspend fun authorizeSaveCoroutine() {
    val key = "data_store_have_authorized"
    val value: Any = true
    val type: KClass<*> = Boolean::class
    // type is set to Boolean::class just above, so only the Boolean branch runs, and the cast of
    // value to Boolean succeeds.
    when (type) {
        Int::class -> AppConfig.instance.dataStore(MyApplication.getContext())
            .edit { it[intPreferencesKey(key)] = value as Int }
        String::class -> AppConfig.instance.dataStore(MyApplication.getContext())
            .edit { it[stringPreferencesKey(key)] = value as String }
        // edit is a suspending, transactional update, so the calling coroutine resumes only after
        // the new value has been written.
        Boolean::class -> AppConfig.instance.dataStore(MyApplication.getContext())
            .edit { it[booleanPreferencesKey(key)] = value as Boolean }
        Float::class -> AppConfig.instance.dataStore(MyApplication.getContext())
            .edit { it[floatPreferencesKey(key)] = value as Float }
        Long::class -> AppConfig.instance.dataStore(MyApplication.getContext())
            .edit { it[longPreferencesKey(key)] = value as Long }
        Double::class -> AppConfig.instance.dataStore(MyApplication.getContext())
            .edit { it[doublePreferencesKey(key)] = value as Double }
        Set::class -> AppConfig.instance.dataStore(MyApplication.getContext())
            .edit { it[stringSetPreferencesKey(key)] = value as Set<String> }
        else -> throw IllegalArgumentException("Type not supported: ${Boolean::class.javaObjectType}")
    }
}
