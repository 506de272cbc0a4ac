/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, and its companion holds the
 * single service instance every caller shares. Most calls are suspend functions that return a
 * parsed envelope. A few return a raw Call, which the caller must execute or enqueue itself. Each
 * annotation decides how the arguments travel: as a whole body through the converter, as query or
 * path values, as form fields or as a multipart part. getInstance builds the service through
 * RetrofitClient on first use inside Kotlin's synchronized lazy, so concurrent first callers still
 * get one instance bound to baseUrl.
 */
package app.api

import app.net.RetrofitClient

import com.google.gson.JsonArray
import com.talradex.quickback.model.AdsBean
import com.talradex.quickback.model.AdsItem
import com.talradex.quickback.model.AppBean
import com.talradex.quickback.model.DeviceBind
import com.talradex.quickback.model.AreaIP
import com.talradex.quickback.model.BaseModel
import com.talradex.quickback.model.BaseModel2
import com.talradex.quickback.model.CardTypeList
import com.talradex.quickback.model.Device
import com.talradex.quickback.model.DeviceTypeList
import com.talradex.quickback.model.DropDownItem
import com.talradex.quickback.model.IndustryBean
import com.talradex.quickback.model.InterestsBean
import com.talradex.quickback.model.Invite
import com.talradex.quickback.model.InviteUser
import com.talradex.quickback.model.JobBean
import com.talradex.quickback.model.LoginBean
import com.talradex.quickback.model.MessageBean
import com.talradex.quickback.model.OrderPayResult
import com.talradex.quickback.model.OrderRecord
import com.talradex.quickback.model.OrderRecordBean
import com.talradex.quickback.model.PackageBean
import com.talradex.quickback.model.PackageList
import com.talradex.quickback.model.PayPackageList
import com.talradex.quickback.model.PayParams
import com.talradex.quickback.model.PersonDetails
import com.talradex.quickback.model.ResourcePrice
import com.talradex.quickback.model.RoutePop
import com.talradex.quickback.model.ShareInfo
import com.talradex.quickback.model.SystemConfigBean
import com.talradex.quickback.model.UpLoadFileBean
import com.talradex.quickback.model.UpgradeResult
import com.talradex.quickback.model.User
import com.talradex.quickback.model.UserResources

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Kotlin would otherwise compile Map<String, Any?> parameters to wildcard types such as
 * Map<String, ? extends Object>. Retrofit rejects a parameter type that contains a wildcard, so
 * without this annotation every body-map method here would fail when the service is created.
 */
@JvmSuppressWildcards
interface ApiService {

    /**
     * This call is not suspend. It returns an unsent Call with the raw, unparsed body, so the
     * caller must execute or enqueue it and close the ResponseBody afterwards.
     */
    @GET("api/app/users/expiration-time")
    fun getExpirationTime(): Call<ResponseBody>

    /**
     * A path with a leading slash resolves from the host root and drops any path segment of the
     * base URL. Paths without one are appended to the base URL instead.
     */
    @GET("/api/app/user-orders")
    suspend fun getUserOrders(): BaseModel2<List<OrderRecord>>

    /**
     * Here and in the other Body methods, the whole map is serialized by the converter that
     * RetrofitClient installs, and its keys become the body's field names.
     */
    @POST("api/app/user-orders")
    suspend fun createUserOrder(@Body map: Map<String, Any?>): BaseModel<OrderRecord>

    /**
     * Retrofit writes the Int into the path as its decimal text. For example, 42 produces
     * api/app/user-orders/payment/42.
     */
    @GET("api/app/user-orders/payment/{id}")
    suspend fun getOrderPayment(@Path("id") id: Int): BaseModel<OrderPayResult>

    @GET("api/app/user-resources")
    suspend fun getUserResources(): BaseModel<UserResources>

    @GET("api/app/user-apps")
    suspend fun getUserApps(): BaseModel<List<AppBean>>

    @POST("api/app/user-apps")
    suspend fun createUserApp(@Body map: Map<String, Any?>): BaseModel<Any>

    /**
     * Retrofit's plain DELETE annotation rejects a body parameter, so the generic HTTP form with
     * hasBody = true is needed to send the map.
     */
    @HTTP(hasBody = true, method = "DELETE", path = "api/app/user-apps")
    suspend fun deleteUserApp(@Body map: Map<String, Any?>): BaseModel<Any>

    @GET("api/app/recommend-apps/everyone-apps")
    suspend fun getEveryoneApps(): BaseModel<List<AppBean>>

    @GET("api/app/recommend-apps/today-hot-apps")
    suspend fun getTodayHotApps(): BaseModel<List<AppBean>>

    /**
     * The JsonArray is handed to the converter as it is, so the request body is that array rather
     * than an object.
     */
    @POST("api/app/user-apps/compare-apps")
    suspend fun compareApps(@Body body: JsonArray): BaseModel<List<AppBean>>

    /**
     * The keyword is URL-encoded by Retrofit before it goes into the query string.
     */
    @GET("api/app/recommend-apps/keyword")
    suspend fun searchRecommendApps(@Query("keyword") keyword: String): BaseModel<List<AppBean>>

    /**
     * The imei is sent as a query value on a GET, so it appears in the request URL.
     */
    @GET("api/app/users/info")
    suspend fun getUserInfo(@Query("imei") imei: String): BaseModel<User>

    @GET("api/app/terminals/get-terminal")
    suspend fun getTerminal(): BaseModel<SystemConfigBean>

    @GET("api/app/recommend-apps/recommend-apps")
    suspend fun getRecommendApps(): BaseModel<List<AppBean>>

    @GET("api/app/ads")
    suspend fun getAds(): BaseModel<List<AdsItem>>

    /**
     * Multipart is required for the Part parameter. Retrofit rejects a Part parameter on a request
     * that is not multipart.
     */
    @POST("api/app/files")
    @Multipart
    suspend fun uploadFile(@Part part: MultipartBody.Part): BaseModel<UpLoadFileBean>

    @GET("api/app/member_details")
    suspend fun getMemberDetails(): BaseModel<PersonDetails>

    /**
     * Each map entry becomes one query parameter. Retrofit rejects null keys and null values in a
     * QueryMap.
     */
    @GET("api/app/members/get-mobile-code")
    suspend fun getMobileCode(@QueryMap map: Map<String, Any?>): BaseModel<Any>

    @GET("api/app/members/get-email-code")
    suspend fun getEmailCode(@QueryMap map: Map<String, Any?>): BaseModel<Any>

    /**
     * On success, the envelope's data is a plain String-to-String map rather than a model class.
     */
    @POST("api/app/members/register")
    suspend fun register(@Body map: Map<String, Any?>): BaseModel<HashMap<String, String>>

    @POST("api/app/members/login")
    suspend fun login(@Body map: Map<String, Any?>): BaseModel<LoginBean>

    @GET("api/app/members/interests")
    suspend fun getInterests(): BaseModel<List<InterestsBean>>

    @GET("api/app/members/jobs")
    suspend fun getJobs(): BaseModel<List<JobBean>>

    @GET("api/app/v4/industrys")
    suspend fun getIndustries(): BaseModel<List<IndustryBean>>

    @GET("api/app/v4/enterprise_sizes")
    suspend fun getEnterpriseSizes(): BaseModel<List<DropDownItem>>

    @GET("api/app/members/provinces")
    suspend fun getProvinces(): BaseModel<List<IndustryBean>>

    /**
     * The type Map<String, String> allows no null values here, unlike the Any? maps above.
     */
    @POST("api/app/v4/users/upgrade")
    suspend fun upgradeUser(@Body map: Map<String, String>): BaseModel<Any>

    @POST("api/app/members/deregister")
    suspend fun deregister(@Body map: Map<String, String>): BaseModel<Any>

    @PUT("api/app/member_details")
    suspend fun updateMemberDetails(@Body map: Map<String, Any?>): BaseModel<Any>

    @GET("api/app/terminals/global-apps")
    suspend fun getGlobalApps(): BaseModel<List<RoutePop>>

    /**
     * When an argument is left out, Kotlin fills in the default before the proxy sees the call, so
     * both query values are always sent. Calling getRechargeRecords() sends page=1 and
     * per_page=10.
     */
    @GET("api/app/pay/recharges")
    suspend fun getRechargeRecords(@Query("page") page: Int = 1, @Query("per_page") perPage: Int = 10): BaseModel<OrderRecordBean>

    @POST("api/app/pay/recharge")
    suspend fun createRecharge(@Body map: Map<String, Any?>): BaseModel<PayParams>

    /**
     * A Number path value is written with its toString. For example, 7 gives recharges/7, while
     * 7.0 as a Double gives recharges/7.0.
     */
    @GET("api/app/pay/recharges/{id}")
    suspend fun getRechargeOrder(@Path("id") id: Number): BaseModel<OrderPayResult>

    /**
     * The path has a leading slash and so resolves from the host root. All four defaults are
     * strings and are sent verbatim as query values.
     */
    @GET("/api/app/pay-packages")
    suspend fun getPayPackages(@Query("type") type: String = "1", @Query("is_show_contract") isShowContract: String = "1", @Query("page") page: String = "1", @Query("per_page") perPage: String = "9999999"): BaseModel<PayPackageList>

    /**
     * Unlike getRechargeRecords, this method has no defaults, so callers must pass both page and
     * per_page.
     */
    @GET("api/app/messages")
    suspend fun getMessages(@Query("page") page: Int, @Query("per_page") perPage: Int): BaseModel<MessageBean>

    @GET("api/app/messages/mark-as-read")
    suspend fun markMessagesAsRead(): BaseModel<Any>

    /**
     * The id is a String here. Retrofit URL-encodes it as a path segment, so a "/" inside the id
     * cannot add a segment.
     */
    @GET("api/app/messages/{id}")
    suspend fun getMessage(@Path("id") id: String): BaseModel<Any>

    /**
     * FormUrlEncoded is required for FieldMap, so the entries go as form fields rather than
     * through the Body converter.
     */
    @FormUrlEncoded
    @POST("api/app/users/forgetpwd")
    suspend fun forgetPassword(@FieldMap map: Map<String, String>): BaseModel<Any>

    @GET("api/app/apps/area-ips")
    suspend fun getAreaIps(): BaseModel<List<AreaIP>>

    @POST("api/app/members/change-pwd")
    suspend fun changePassword(@Body map: Map<String, String>): BaseModel<Any>

    @GET("api/app/os-types")
    suspend fun getOsTypes(): BaseModel<DeviceTypeList>

    @PUT("api/app/member_details")
    suspend fun updateMemberInfo(@Body map: Map<String, Any?>): BaseModel<Any>

    @POST("api/app/feedbacks")
    suspend fun submitFeedback(@Body map: Map<String, String>): BaseModel<Any>

    @GET("api/app/members/invited-record")
    suspend fun getInvitedRecord(): BaseModel<InviteUser>

    /**
     * Like getUserInfo, this puts the imei in the query string of a GET.
     */
    @GET("api/app/users/logout")
    suspend fun logout(@Query("imei") imei: String): BaseModel<Any>

    @GET("api/app/versions/upgrade")
    suspend fun getUpgradeInfo(): BaseModel<UpgradeResult>

    @GET("api/app/messages/unread-notification-count")
    suspend fun getUnreadNotificationCount(): BaseModel<Any>

    /**
     * The whole URL is supplied per call. A relative string still resolves against the base URL.
     */
    @GET
    fun fetchUrl(@Url url: String): Call<ResponseBody>

    /**
     * This path has a leading slash, so it ignores any path segment in the base URL.
     */
    @POST("/api/app/user-orders/get-price")
    suspend fun getResourcePrice(@Body map: Map<String, Any?>): BaseModel<ResourcePrice>

    /**
     * Same path as getAds. The place query selects a subset, and the response is parsed as AdsBean
     * rather than a list.
     */
    @GET("api/app/ads")
    suspend fun getAdsByPlace(@Query("place") place: Int): BaseModel<AdsBean>

    /**
     * The reward is requested with a GET that takes no arguments. Whatever the server changes is
     * reported only through the returned envelope.
     */
    @GET("api/app/user-tasks/share-reward")
    suspend fun claimShareReward(): BaseModel<Any>

    @POST("api/app/card-types/getamount")
    suspend fun getCardTypeAmount(@Body map: Map<String, Any?>): BaseModel<CardTypeList>

    /**
     * The request uses the v2 devices path, while getDevices below reads the path without the v2
     * segment.
     */
    @POST("api/app/v2/devices")
    suspend fun registerDevice(@Body map: Map<String, Any?>): BaseModel<DeviceBind>

    @GET("api/app/v2/prizes/share_info")
    suspend fun getShareInfo(): BaseModel<ShareInfo>

    @GET("api/app/v2/apps")
    suspend fun getV2Apps(): BaseModel<List<PackageBean>>

    @GET("api/app/users/invite-info")
    suspend fun getInviteInfo(): BaseModel<Invite>

    @GET("api/app/devices")
    suspend fun getDevices(): BaseModel<List<Device>>

    @GET("api/app/devices/app-start-log")
    suspend fun reportAppStartLog(): BaseModel<Any>

    /**
     * The value type String? lets callers put null values in the map. The converter decides what
     * becomes of them.
     */
    @POST("api/app/app-upload-logs")
    suspend fun uploadAppLogs(@Body map: Map<String, String?>): BaseModel<Any>

    @POST("api/app/exception-logs")
    suspend fun uploadExceptionLog(@Body map: Map<String, String>): BaseModel<Any>

    /**
     * An absolute URL ignores the base URL, so this and the next request go to the stats host, not
     * the backend.
     */
    @POST("https://stats.example/api/analytics/v1/pageview")
    suspend fun reportPageview(@Query("is_test") isTest: String, @Query("smile") smile: String, @Body map: Map<String, String>): BaseModel<Any>

    /**
     * This goes to the same absolute host as reportPageview and takes the same two query values.
     * The map travels as the body.
     */
    @POST("https://stats.example/api/analytics/v1/event")
    suspend fun reportAnalyticsEvent(@Query("is_test") isTest: String, @Query("smile") smile: String, @Body map: Map<String, String>): BaseModel<Any>

    /**
     * The defaults are strings and are sent verbatim, just as in getPayPackages.
     */
    @GET("api/app/app-packages")
    suspend fun getPackageList(@Query("page") page: String = "1", @Query("per_page") perPage: String = "9999999"): BaseModel<PackageList>

    /**
     * Members of the companion are reached through the interface name, as in
     * ApiService.getInstance() and ApiService.httpsPrefix.
     */
    companion object {

        // These four are mutable vars holding plain strings. Any code may reassign them, and every
        // later read sees the new value.
        var envKey = "ENV_KEY"
        var baseUrlKey = "BASE_URL_KEY"
        var routeUrlKey = "route_url_key"
        var dnsUrlKey = "dns_url_key"

        // Service instance is created lazily on first access.
        private val serviceLazy: Lazy<ApiService> = lazy { RetrofitClient.getRetrofit(baseUrl).create(ApiService::class.java) }

        // This getter returns the same constant on every read. Unlike dnsHost, the value carries a
        // scheme and a trailing slash.
        val routeBoxUrl: String get() = "http://relay.example/"

        /**
         * This is host:port with no scheme, unlike the route URL above.
         */
        val dnsHost: String get() = "relay.example:15353"

        // The lazy service reads this once, when it is first built, so the instance keeps this
        // host for its whole life.
        val baseUrl: String get() = "https://backend.example"

        // Code prepends this to a bare host-and-path string to make a full URL, as
        // ProtocolClickableSpan does.
        val httpsPrefix: String get() = "https://"

        /**
         * The first call here builds the Retrofit service, and later calls return the same
         * instance.
         */
        fun getInstance(): ApiService = serviceLazy.value
    }
}
