/*
 * Builds Retrofit instances that share one OkHttp client. Every request first goes through the
 * redirect interceptor, which changes the scheme, host and port to the server named by a system
 * property when that property is set. It then gets the app's fixed headers and the current login
 * token. Response bodies are parsed by Gson through ApiCodeFactory, which then checks each parsed
 * body for a failing server code. The plain client shares only the redirect.
 */
package app.net

import app.api.ApiException
import app.config.AppConfig
import app.util.DeviceIdProvider
import com.talradex.quickback.MyApplication
import com.talradex.quickback.model.BaseModel
import com.talradex.quickback.model.User
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

object RetrofitClient {

    /** The setting that sends every request (the stats host's too) to another server, such as the back-end stand-in. */
    const val BACKEND_PROPERTY = "quickback.backend"

    /** The setting's server, when it is set. */
    fun backendUrl(): String? = System.getProperty(BACKEND_PROPERTY)

    /** Sends the request to the setting's server, when it is set. */
    private val redirect = Interceptor { chain ->
        var request = chain.request()
        // The property is read on every request, so setting or clearing it takes effect at once.
        // Only the scheme, host and port change, so the path and query stay as they are; a value
        // that cannot be parsed leaves the request unchanged.
        backendUrl()?.toHttpUrlOrNull()?.let { backend ->
            request = request.newBuilder().url(
                request.url.newBuilder().scheme(backend.scheme).host(backend.host).port(backend.port).build()
            ).build()
        }
        chain.proceed(request)
    }

    /** A client without the app's headers, for the app's other HTTP calls. */
    fun plainClient(): OkHttpClient = OkHttpClient.Builder().addInterceptor(redirect).build()

    /**
     * Built lazily on first use and then shared by every Retrofit from getRetrofit. The redirect
     * is added first, so the headers go onto the already rewritten request. The header values are
     * computed per request, so a new login token is used without rebuilding the client.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(redirect)
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Authorization", "Bearer ${User.loginToken}")
                        .header("os-type", "1")
                        .header("org-id", "7")
                        .header("version", MyApplication.appContext.run { packageManager.getPackageInfo(packageName, 0).versionName ?: "" })
                        .header("channel", AppConfig.appName)
                        .header("imei", DeviceIdProvider.getImei())
                        .header("app-type", "7")
                        .build()
                )
            }
            .build()
    }

    /** An answer whose code is neither 0 (success) nor 10001 (a message the caller shows) reaches the caller as ApiException. */
    private object ApiCodeFactory : Converter.Factory() {
        /**
         * Gets the converter that comes after this factory, which is Gson's because it is added
         * next, and wraps it.
         */
        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *> {
            val next = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
            return Converter<ResponseBody, Any> { body ->
                next.convert(body).also {
                    // A body that is not a BaseModel passes through unchecked. The check runs
                    // after parsing, so a failing code reaches the caller as a thrown ApiException
                    // instead of a returned model.
                    if (it is BaseModel<*> && it.code != 0 && it.code != 10001) throw ApiException(it.code, it.message)
                }
            }
        }
    }

    /**
     * The order matters: Retrofit uses the first factory that returns a converter, and Gson
     * accepts every type, so ApiCodeFactory must be added before it. Each call builds a new
     * Retrofit, but all of them share the one client.
     */
    fun getRetrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(ApiCodeFactory)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
}
