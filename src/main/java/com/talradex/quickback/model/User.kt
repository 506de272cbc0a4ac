package com.talradex.quickback.model

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import app.config.AppConfig
import com.google.gson.Gson
import com.talradex.quickback.MyApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class User(
    var id: Int = 0,
    var username: String = "",
    var mobile: String? = null,
    var type: Int = 0,
    var authCodeId: String? = null,
    var expired_time: Long? = 0,
    var user_resource: UserInfoResource? = null,
    var appOwnNum: Int = 0,
    var appLastNum: Int = 0,
    var isDelResource: Int? = null,
    var isGuildFinished: Boolean? = null,
    var applyStatus: Boolean = false,
    @get:JvmName("isPersonalFlag") var isPersonal: Boolean = false,
    var org: Org? = null,
    var org_id: String = "",
) {
    fun isPersonal(): Boolean = isPersonal

    // The session lives in the app DataStore; the in-memory copy serves synchronous readers.
    companion object {
        private val userKey = stringPreferencesKey("data_store_user")
        private val tokenKey = stringPreferencesKey("data_store_login_token")
        private val orgKey = stringPreferencesKey("data_store_org_id")
        private var loaded = false
        private var current = User()
        private var token = ""
        private var savedOrg = ""

        private val store get() = with(AppConfig) { MyApplication.appContext.dataStore }

        @Synchronized
        private fun load() {
            if (loaded) return
            val prefs = runBlocking { store.data.first() }
            current = prefs[userKey]?.let { runCatching { Gson().fromJson(it, User::class.java) }.getOrNull() } ?: User()
            token = prefs[tokenKey] ?: ""
            savedOrg = prefs[orgKey] ?: ""
            loaded = true
        }

        @get:JvmName("userNow")
        val user: User get() { load(); return current }
        fun getUser(): User = user

        @get:JvmName("loginTokenNow")
        val loginToken: String get() { load(); return token }
        fun getLoginToken(): String = loginToken

        fun getOrgId(): String { load(); return savedOrg }

        suspend fun setUser(u: User) {
            load()
            current = u
            store.edit { it[userKey] = Gson().toJson(u) }
        }

        suspend fun setLoginToken(value: String) {
            load()
            token = value
            store.edit { it[tokenKey] = value }
        }

        suspend fun setOrgId(id: String) {
            load()
            savedOrg = id
            store.edit { it[orgKey] = id }
        }

        suspend fun clearLoginUser() {
            load()
            current = User()
            token = ""
            savedOrg = ""
            store.edit {
                it.remove(userKey)
                it.remove(tokenKey)
                it.remove(orgKey)
            }
        }
    }
}

class Org(var id: String? = null, var default_dns: String? = null)

class UserInfoResource(var coin: String? = null, var expired_at: String? = null)

class LoginBean(var token: String? = null, var user: User? = null)

class PersonDetails(
    var sex: Int? = null,
    var birthday: String? = null,
    var city_id: Int? = null,
    var province_id: Int? = null,
    var province: String? = null,
    var city: String? = null,
    var nickname: String? = null,
)

class UserEventLogin

class UserEventLogout
