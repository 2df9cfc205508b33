/*
 * Declares the backend's HTTP calls for Retrofit: login, sign-up, catalogue lookups, profile and
 * transactions, checkouts, invoice polling, unit videos and playback OTPs. Retrofit turns each
 * suspend method into a request whose JSON reply Gson maps to the given type. A reply with an
 * error status still returns a Response; only failures such as a lost connection throw. Calls for
 * the logged-in user send an Authorization header, which ViewModel fills with "Token " plus the
 * saved token.
 */
package cytavik.stream_app_final.Tafa.Retrofit.Login

import cytavik.stream_app_final.Tafa.Adapters.CheckOutSubject
import cytavik.stream_app_final.Tafa.Adapters.CheckOutTopic
import cytavik.stream_app_final.Tafa.Adapters.CheckOutUnit
import cytavik.stream_app_final.Tafa.Adapters.Form
import cytavik.stream_app_final.Tafa.Adapters.InvoiceStatus
import cytavik.stream_app_final.Tafa.Adapters.MyCounty
import cytavik.stream_app_final.Tafa.Adapters.PlaybackInfo
import cytavik.stream_app_final.Tafa.Adapters.RetroSubjects
import cytavik.stream_app_final.Tafa.Adapters.SubjectPlanList
import cytavik.stream_app_final.Tafa.Adapters.Topics
import cytavik.stream_app_final.Tafa.Adapters.Transactions
import cytavik.stream_app_final.Tafa.Adapters.TrendingVideoDetail
import cytavik.stream_app_final.Tafa.Adapters.UnitSubscriptionStatus
import cytavik.stream_app_final.Tafa.Adapters.User
import cytavik.stream_app_final.Tafa.Adapters.UserDetails
import cytavik.stream_app_final.Tafa.Adapters.UserProfileDetails
import cytavik.stream_app_final.Tafa.Adapters.Videosperunitname
import cytavik.stream_app_final.Tafa.Adapters.theResponse
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MyApi {

    /**
     * Sent as a form body, email=...&password=..., not as JSON.
     */
    @FormUrlEncoded
    @POST("api/login/")
    suspend fun userLogin(@Field("email") email: String, @Field("password") password: String): Response<theResponse>

    /**
     * Gson serializes the User object as the JSON body.
     */
    @POST("api/register/")
    suspend fun userRegister(@Body user: User): Response<UserDetails>

    @GET("api/counties/")
    suspend fun getCounties(): Response<MyCounty>

    @GET("api/forms/")
    suspend fun getForms(): Response<List<Form>>

    /**
     * The form id goes into the query string: "3" requests api/subjects/?form=3.
     */
    @GET("api/subjects/")
    suspend fun getSubjects(@Query("form") form: String): Response<RetroSubjects>

    @GET("api/videos/trending/")
    suspend fun getTrendingVideos(): Response<List<TrendingVideoDetail>>

    @GET("api/profile/")
    suspend fun getUserProfile(@Header("Authorization") token: String): Response<UserProfileDetails>

    @GET("api/transactions/")
    suspend fun getTransactions(@Header("Authorization") token: String): Response<Transactions>

    @GET("api/topics/")
    suspend fun getTopics(@Query("form") form: String, @Query("subject") subject: String, @Header("Authorization") token: String): Response<Topics>

    @GET("api/subjects/subscription/")
    suspend fun getSubjectSubscription(@Query("form") form: String, @Query("subject") subject: String, @Header("Authorization") token: String): Response<UnitSubscriptionStatus>

    /**
     * Unlike the topic and subscription calls, the plan is requested without the Authorization
     * header.
     */
    @GET("api/subjects/plan/")
    suspend fun getSubjectPlan(@Query("form") form: String, @Query("subject") subject: String): Response<SubjectPlanList>

    /**
     * The three checkouts post their object as JSON and share one reply type, InvoiceStatus.
     */
    @POST("api/checkout/subject/")
    suspend fun checkoutSubject(@Body checkout: CheckOutSubject): Response<InvoiceStatus>

    @POST("api/checkout/topic/")
    suspend fun checkoutTopic(@Body checkout: CheckOutTopic): Response<InvoiceStatus>

    @POST("api/checkout/unit/")
    suspend fun checkoutUnit(@Body checkout: CheckOutUnit): Response<InvoiceStatus>

    // 200: the invoice's status ("PAID", "PENDING"); 400: the payment was cancelled
    @GET("api/invoices/{invoice}/status/")
    suspend fun checkInvoiceStatus(@Path("invoice") invoiceId: String): Response<InvoiceStatus>

    /**
     * The id fills the path: unit "12" requests api/units/12/videos/.
     */
    @GET("api/units/{unit}/videos/")
    suspend fun getUnitVideos(@Path("unit") unitId: String, @Header("Authorization") token: String): Response<Videosperunitname>

    /**
     * A POST without a body; the video id goes into the path.
     */
    @POST("api/videos/{video}/otp/")
    suspend fun getPlaybackInfo(@Path("video") videoId: String, @Header("Authorization") token: String): Response<PlaybackInfo>

    companion object {
        // The backend's address: system property "tafa.backend", by default the backend on this machine
        val BASE_URL: String = System.getProperty("tafa.backend", "http://127.0.0.1:8701/")

        // Builds a new Retrofit client at each call. Relative paths such as "api/login/" resolve
        // under BASE_URL, so its path must end in "/", which Retrofit checks when the base URL is
        // set.
        operator fun invoke(): MyApi = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MyApi::class.java)
    }
}
