package app.api;

import app.net.RetrofitClient;

import com.talradex.quickback.model.AdsBean;
import com.talradex.quickback.model.AdsItem;
import com.talradex.quickback.model.AppBean;
import com.talradex.quickback.model.AreaIP;
import com.talradex.quickback.model.BaseModel;
import com.talradex.quickback.model.BaseModel2;
import com.talradex.quickback.model.CardTypeList;
import com.talradex.quickback.model.Device;
import com.talradex.quickback.model.DeviceTypeList;
import com.talradex.quickback.model.EnterPriseSize;
import com.talradex.quickback.model.IndustryBean;
import com.talradex.quickback.model.InterestsBean;
import com.talradex.quickback.model.Invite;
import com.talradex.quickback.model.InviteUser;
import com.talradex.quickback.model.JobBean;
import com.talradex.quickback.model.LoginBean;
import com.talradex.quickback.model.MessageBean;
import com.talradex.quickback.model.OrderPayResult;
import com.talradex.quickback.model.OrderRecord;
import com.talradex.quickback.model.OrderRecordBean;
import com.talradex.quickback.model.PackageBean;
import com.talradex.quickback.model.PackageList;
import com.talradex.quickback.model.PayPackageList;
import com.talradex.quickback.model.PayParams;
import com.talradex.quickback.model.PersonDetails;
import com.talradex.quickback.model.ResourcePrice;
import com.talradex.quickback.model.RoutePop;
import com.talradex.quickback.model.ShareInfo;
import com.talradex.quickback.model.SystemConfigBean;
import com.talradex.quickback.model.UpLoadFileBean;
import com.talradex.quickback.model.UpgradeResult;
import com.talradex.quickback.model.User;
import com.talradex.quickback.model.UserResources;

import f.g.d.i_2;

import i.f_2;
import i.g_2;
import i.w.d;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface ApiService {
    public static final Companion companion = Companion.INSTANCE;

    @GET("api/app/users/expiration-time")
    Call<ResponseBody> getExpirationTime();

    @GET("/api/app/user-orders")
    Object getUserOrders(d<? super BaseModel2<List<OrderRecord>>> continuation);

    @POST("api/app/user-orders")
    Object createUserOrder(@Body Map<String, Object> map, d<? super BaseModel<OrderRecord>> continuation);

    @GET("api/app/user-orders/payment/{id}")
    Object getOrderPayment(@Path("id") int id, d<? super BaseModel<OrderPayResult>> continuation);

    @GET("api/app/user-resources")
    Object getUserResources(d<? super BaseModel<UserResources>> continuation);

    @GET("api/app/user-apps")
    Object getUserApps(d<? super BaseModel<List<AppBean>>> continuation);

    @POST("api/app/user-apps")
    Object createUserApp(@Body Map<String, Object> map, d<? super BaseModel<Object>> continuation);

    /**
     * Retrofit's plain DELETE annotation rejects a body parameter, so the generic HTTP form with
     * hasBody = true is needed to send the map.
     */
    @HTTP(hasBody = true, method = "DELETE", path = "api/app/user-apps")
    Object deleteUserApp(@Body Map<String, Object> map, d<? super BaseModel<Object>> continuation);

    @GET("api/app/recommend-apps/everyone-apps")
    Object getEveryoneApps(d<? super BaseModel<List<AppBean>>> continuation);

    @GET("api/app/recommend-apps/today-hot-apps")
    Object getTodayHotApps(d<? super BaseModel<List<AppBean>>> continuation);

    @POST("api/app/user-apps/compare-apps")
    Object compareApps(@Body i_2 body, d<? super BaseModel<List<AppBean>>> continuation);

    @GET("api/app/recommend-apps/keyword")
    Object searchRecommendApps(@Query("keyword") String keyword, d<? super BaseModel<List<AppBean>>> continuation);

    @GET("api/app/users/info")
    Object getUserInfo(@Query("imei") String imei, d<? super BaseModel<User>> continuation);

    @GET("api/app/terminals/get-terminal")
    Object getTerminal(d<? super BaseModel<SystemConfigBean>> continuation);

    @GET("api/app/recommend-apps/recommend-apps")
    Object getRecommendApps(d<? super BaseModel<List<AppBean>>> continuation);

    @GET("api/app/ads")
    Object getAds(d<? super BaseModel<List<AdsItem>>> continuation);

    /**
     * Multipart is required for the Part parameter. Retrofit rejects a Part parameter on a request
     * that is not multipart.
     */
    @POST("api/app/files")
    @Multipart
    Object uploadFile(@Part MultipartBody.Part part, d<? super BaseModel<UpLoadFileBean>> continuation);

    @GET("api/app/member_details")
    Object getMemberDetails(d<? super BaseModel<PersonDetails>> continuation);

    /**
     * Each map entry becomes one query parameter. Retrofit rejects null keys and null values in a
     * QueryMap.
     */
    @GET("api/app/members/get-mobile-code")
    Object getMobileCode(@QueryMap Map<String, Object> map, d<? super BaseModel<Object>> continuation);

    @GET("api/app/members/get-email-code")
    Object getEmailCode(@QueryMap Map<String, Object> map, d<? super BaseModel<Object>> continuation);

    @POST("api/app/members/register")
    Object register(@Body Map<String, Object> map, d<? super BaseModel<HashMap<String, String>>> continuation);

    @POST("api/app/members/login")
    Object login(@Body Map<String, Object> map, d<? super BaseModel<LoginBean>> continuation);

    @GET("api/app/members/interests")
    Object getInterests(d<? super BaseModel<List<InterestsBean>>> continuation);

    @GET("api/app/members/jobs")
    Object getJobs(d<? super BaseModel<List<JobBean>>> continuation);

    @GET("api/app/v4/industrys")
    Object getIndustries(d<? super BaseModel<List<IndustryBean>>> continuation);

    @GET("api/app/v4/enterprise_sizes")
    Object getEnterpriseSizes(d<? super BaseModel<List<EnterPriseSize>>> continuation);

    @GET("api/app/members/provinces")
    Object getProvinces(d<? super BaseModel<List<IndustryBean>>> continuation);

    @POST("api/app/v4/users/upgrade")
    Object upgradeUser(@Body Map<String, String> map, d<? super BaseModel<Object>> continuation);

    @POST("api/app/members/deregister")
    Object deregister(@Body Map<String, String> map, d<? super BaseModel<Object>> continuation);

    @PUT("api/app/member_details")
    Object updateMemberDetails(@Body Map<String, Object> map, d<? super BaseModel<Object>> continuation);

    @GET("api/app/terminals/global-apps")
    Object getGlobalApps(d<? super BaseModel<List<RoutePop>>> continuation);

    @GET("api/app/pay/recharges")
    Object getRechargeRecords(@Query("page") int page, @Query("per_page") int perPage, d<? super BaseModel<OrderRecordBean>> continuation);

    @POST("api/app/pay/recharge")
    Object createRecharge(@Body Map<String, Object> map, d<BaseModel<PayParams>> continuation);

    @GET("api/app/pay/recharges/{id}")
    Object getRechargeOrder(@Path("id") Number id, d<? super BaseModel<OrderPayResult>> continuation);

    @GET("/api/app/pay-packages")
    Object getPayPackages(@Query("type") String type, @Query("is_show_contract") String isShowContract, @Query("page") String page, @Query("per_page") String perPage, d<? super BaseModel<PayPackageList>> continuation);

    @GET("api/app/messages")
    Object getMessages(@Query("page") int page, @Query("per_page") int perPage, d<? super BaseModel<MessageBean>> continuation);

    @GET("api/app/messages/mark-as-read")
    Object markMessagesAsRead(d<? super BaseModel<Object>> continuation);

    @GET("api/app/messages/{id}")
    Object getMessage(@Path("id") String id, d<? super BaseModel<Object>> continuation);

    /**
     * FormUrlEncoded is required for FieldMap, so the entries go as form fields rather than
     * through the Body converter.
     */
    @FormUrlEncoded
    @POST("api/app/users/forgetpwd")
    Object forgetPassword(@FieldMap Map<String, String> map, d<? super BaseModel<Object>> continuation);

    @GET("api/app/apps/area-ips")
    Object getAreaIps(d<? super BaseModel<List<AreaIP>>> continuation);

    @POST("api/app/members/change-pwd")
    Object changePassword(@Body Map<String, String> map, d<? super BaseModel<Object>> continuation);

    @GET("api/app/os-types")
    Object getOsTypes(d<? super BaseModel<DeviceTypeList>> continuation);

    @PUT("api/app/member_details")
    Object updateMemberInfo(@Body Map<String, Object> map, d<? super BaseModel<Object>> continuation);

    @POST("api/app/feedbacks")
    Object submitFeedback(@Body Map<String, String> map, d<? super BaseModel<Object>> continuation);

    @GET("api/app/members/invited-record")
    Object getInvitedRecord(d<? super BaseModel<InviteUser>> continuation);

    @GET("api/app/users/logout")
    Object logout(@Query("imei") String imei, d<? super BaseModel<Object>> continuation);

    @GET("api/app/versions/upgrade")
    Object getUpgradeInfo(d<? super BaseModel<UpgradeResult>> continuation);

    @GET("api/app/messages/unread-notification-count")
    Object getUnreadNotificationCount(d<? super BaseModel<Object>> continuation);

    /**
     * The whole URL is supplied per call. A relative string still resolves against the base URL.
     */
    @GET
    Call<ResponseBody> fetchUrl(@Url String url);

    @POST("/api/app/user-orders/get-price")
    Object getResourcePrice(@Body Map<String, Object> map, d<? super BaseModel<ResourcePrice>> continuation);

    /**
     * Same path as getAds. The place query selects a subset, and the response is parsed as AdsBean
     * rather than a list.
     */
    @GET("api/app/ads")
    Object getAdsByPlace(@Query("place") int place, d<? super BaseModel<AdsBean>> continuation);

    @GET("api/app/user-tasks/share-reward")
    Object claimShareReward(d<? super BaseModel<Object>> continuation);

    @POST("api/app/card-types/getamount")
    Object getCardTypeAmount(@Body Map<String, Object> map, d<? super BaseModel<CardTypeList>> continuation);

    @POST("api/app/v2/devices")
    Object registerDevice(@Body Map<String, Object> map, d<? super BaseModel<Object>> continuation);

    @GET("api/app/v2/prizes/share_info")
    Object getShareInfo(d<? super BaseModel<ShareInfo>> continuation);

    @GET("api/app/v2/apps")
    Object getV2Apps(d<? super BaseModel<List<PackageBean>>> continuation);

    @GET("api/app/users/invite-info")
    Object getInviteInfo(d<? super BaseModel<Invite>> continuation);

    @GET("api/app/devices")
    Object getDevices(d<? super BaseModel<List<Device>>> continuation);

    @GET("api/app/devices/app-start-log")
    Object reportAppStartLog(d<? super BaseModel<Object>> continuation);

    @POST("api/app/app-upload-logs")
    Object uploadAppLogs(@Body Map<String, String> map, d<? super BaseModel<Object>> continuation);

    @POST("api/app/exception-logs")
    Object uploadExceptionLog(@Body Map<String, String> map, d<? super BaseModel<Object>> continuation);

    /**
     * An absolute URL ignores the base URL, so this and the next request go to the stats host, not
     * the backend.
     */
    @POST("https://stats.example/api/analytics/v1/pageview")
    Object reportPageview(@Query("is_test") String isTest, @Query("smile") String smile, @Body Map<String, String> map, d<? super BaseModel<Object>> continuation);

    @POST("https://stats.example/api/analytics/v1/event")
    Object reportAnalyticsEvent(@Query("is_test") String isTest, @Query("smile") String smile, @Body Map<String, String> map, d<? super BaseModel<Object>> continuation);

    @GET("api/app/app-packages")
    Object getPackageList(@Query("page") String page, @Query("per_page") String perPage, d<? super BaseModel<PackageList>> continuation);

    public static final class Companion {

        /**
         * These fields are public and not final, so they can be reassigned directly even though
         * the setters below do nothing.
         */
        public static String envKey = "ENV_KEY";
        public static String baseUrlKey = "BASE_URL_KEY";
        public static String routeUrlKey = "route_url_key";
        public static String dnsUrlKey = "dns_url_key";
        public static final Companion INSTANCE = new Companion();
        // Service instance is created lazily on first access.
        public static final f_2<ApiService> serviceLazy$delegate = g_2.b(() -> RetrofitClient.INSTANCE.getRetrofit(INSTANCE.getBaseUrl()).create(ApiService.class));

        public final String getBaseUrlKey() {
            return baseUrlKey;
        }

        public final String getRouteBoxUrl() {
            return "http://relay.example/";
        }

        /**
         * This is host:port with no scheme, unlike the route URL above.
         */
        public final String getDnsHost() {
            return "relay.example:15353";
        }

        public final String getRouteUrlKey() {
            return routeUrlKey;
        }

        public final String getDnsUrlKey() {
            return dnsUrlKey;
        }

        public final String getEnvKey() {
            return envKey;
        }

        public final String getBaseUrl() {
            return "https://backend.example";
        }

        public final String getHttpsPrefix() {
            return "https://";
        }

        // The setters below do nothing; the stored keys are left unchanged.
        public final void setBaseUrlKey(String key) {
        }

        public final void setDnsUrlKey(String key) {
        }

        public final void setEnvKey(String key) {
        }

        public final void setRouteUrlKey(String key) {
        }

        /**
         * The first call here builds the Retrofit service, and later calls return the same
         * instance.
         */
        public final ApiService getService() {
            Object value = serviceLazy$delegate.getValue();
            return (ApiService) value;
        }
    }

    /**
     * Bit 1 of mask stands for the first optional parameter, 2 for the second, 4 for the third and
     * 8 for the fourth. A set bit replaces the passed value with the default. A non-null
     * superMarker always throws.
     */
    public static final class DefaultImpls {

        // Each helper fills in default arguments for the parameters whose bit is set in mask.
        public static /* synthetic */ Object getPayPackages$default(ApiService apiService, String type, String isShowContract, String page, String perPage, d continuation, int mask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getRechargePackages");
            } else if ((mask & 1) != 0) {
                type = "1";
                return apiService.getPayPackages(type, (mask & 2) != 0 ? "1" : isShowContract, (mask & 4) != 0 ? "1" : page, (mask & 8) != 0 ? "9999999" : perPage, continuation);
            } else {
                return apiService.getPayPackages(type, (mask & 2) != 0 ? "1" : isShowContract, (mask & 4) != 0 ? "1" : page, (mask & 8) != 0 ? "9999999" : perPage, continuation);
            }
        }

        public static /* synthetic */ Object getPackageList$default(ApiService apiService, String page, String perPage, d continuation, int mask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getPackageList");
            } else if ((mask & 1) != 0) {
                page = "1";
                return apiService.getPackageList(page, (mask & 2) != 0 ? "9999999" : perPage, continuation);
            } else {
                return apiService.getPackageList(page, (mask & 2) != 0 ? "9999999" : perPage, continuation);
            }
        }

        public static /* synthetic */ Object getRechargeRecords$default(ApiService apiService, int page, int perPage, d continuation, int mask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getRechargeRecord");
            } else if ((mask & 1) != 0) {
                page = 1;
                return apiService.getRechargeRecords(page, (mask & 2) != 0 ? 10 : perPage, continuation);
            } else {
                return apiService.getRechargeRecords(page, (mask & 2) != 0 ? 10 : perPage, continuation);
            }
        }
    }
}
