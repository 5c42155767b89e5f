/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, with every path relative to the
 * base URL of the Retrofit instance that builds it. Most methods suspend and return the decoded
 * body, or Unit when the body is ignored; for these, a non-2xx status surfaces as an
 * HttpException. createStream and streamSendMessage instead return a Call that the caller must
 * execute or enqueue. validatePurchase returns a Response so the caller can read the status
 * itself. Form endpoints send @Field values; the rest use @Query, @Path or a @Body object, which
 * the configured converter turns into the request body.
 */
package cool.blaster.api

import cool.blaster.api.data.ConfigResponse
import cool.blaster.api.data.EditProfileRequestData
import cool.blaster.api.data.GiftsResponse
import cool.blaster.api.data.LinkResponse
import cool.blaster.api.data.LinkedAccount
import cool.blaster.api.data.NotificationUnseenCountResponse
import cool.blaster.api.data.NotificationsPageResponse
import cool.blaster.api.data.ProductsResponse
import cool.blaster.api.data.PurchasesResponse
import cool.blaster.api.data.ReportRequest
import cool.blaster.api.data.ResponseUsers
import cool.blaster.api.data.TasksResponse
import cool.blaster.api.data.UserBalanceResponse
import cool.blaster.api.data.UserData
import cool.blaster.api.data.UserInfoResponse
import cool.blaster.api.data.stream.StreamData
import cool.blaster.api.data.stream.StreamFinish
import cool.blaster.api.data.stream.StreamGiftData
import cool.blaster.api.data.stream.StreamListResponse
import cool.blaster.api.data.stream.StreamMessageRequest
import cool.blaster.api.data.stream.StreamUserMessageData
import cool.blaster.api.data.stream.StreamViewersData
import cool.blaster.api.data.stream.TermsResponse
import cool.blaster.api.method.LeaderboardResponse
import cool.blaster.api.request.NotificationMarkSeenRequest
import cool.blaster.api.request.PhoneVerifyRequest
import cool.blaster.api.request.StreamShareRequest
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface BlasterApi {

    /**
     * user_id and stream_id are sent as form fields; Retrofit leaves out a null streamId, so the
     * request then carries only user_id.
     */
    @FormUrlEncoded
    @POST("user/subscribe")
    suspend fun subscribe(@Field("user_id") userId: Long, @Field("stream_id") streamId: Long?)

    @FormUrlEncoded
    @POST("user/unsubscribe")
    suspend fun unsubscribe(@Field("user_id") userId: Long)

    @GET("user/profile")
    suspend fun getUser(): UserData

    @GET("user/info")
    suspend fun getUserInfo(): UserInfoResponse

    /**
     * Offset paging over a user's subscribers; limit defaults to 20 when the caller passes only
     * the offset.
     */
    @GET("user/profile/{user_id}/subscribers")
    suspend fun followers(
            @Path("user_id") userId: Long,
            @Query("offset") offset: Int,
            @Query("limit") limit: Int = 20
    ): ResponseUsers

    /**
     * Same paging as followers, but it reads the user's subscribes list.
     */
    @GET("user/profile/{user_id}/subscribes")
    suspend fun following(
            @Path("user_id") userId: Long,
            @Query("offset") offset: Int,
            @Query("limit") limit: Int = 20
    ): ResponseUsers

    /**
     * Unlike followers and following, limit has no default here, so every caller must pass both
     * paging values.
     */
    @GET("user/mutual_followings")
    suspend fun userWithMutualSubscription(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int
    ): ResponseUsers

    /**
     * Shares the feed/like path with likeCard, but as a DELETE with card_id in the query string
     * instead of a form field.
     */
    @DELETE("feed/like")
    suspend fun cancelLikeCard(@Query("card_id") id: Long)

    /**
     * The emotion field defaults to "dislike"; a caller may pass another emotion string to the
     * same endpoint.
     */
    @FormUrlEncoded
    @POST("feed/set_emotion")
    suspend fun skipCard(@Field("user_id") userId: Long, @Field("card_id") cardId: Long, @Field("emotion") emotion: String = "dislike")

    /**
     * A null streamId (the default) is left out of the form, so the request then sends only
     * card_id.
     */
    @FormUrlEncoded
    @POST("feed/like")
    suspend fun likeCard(@Field("card_id") id: Long, @Field("stream_id") streamId: Long? = null)

    @GET("stream")
    suspend fun streamList(): StreamListResponse

    /**
     * hidden is optional: null leaves it out of the query, while true or false is sent as
     * hidden=true or hidden=false.
     */
    @GET("stream/by_user/{user_id}")
    suspend fun streamByUserId(@Path("user_id")id: Long, @Query("hidden")hidden: Boolean?): StreamData

    @GET("stream/share")
    suspend fun streamLink(@Query("user_id") userId: Long): LinkResponse

    /**
     * This returns a Call instead of suspending, so nothing is sent until the caller executes or
     * enqueues it. It POSTs to the same stream path that streamList reads with GET.
     */
    @FormUrlEncoded
    @POST("stream")
    fun createStream(@Field("title") title: String): Call<StreamData>

    @GET("stream/viewers")
    suspend fun streamViewers(@Query("stream_id") streamId: Long): StreamViewersData

    /**
     * This is also a Call; the StreamMessageRequest is written as the request body by the Retrofit
     * converter.
     */
    @POST("stream/message")
    fun streamSendMessage(@Body request: StreamMessageRequest): Call<StreamUserMessageData>

    @FormUrlEncoded
    @POST("stream/gift")
    suspend fun streamSendGift(@Field("stream_id") streamId: Long, @Field("gift_id") giftId: Long): StreamGiftData

    /**
     * POST with a body on the same path that streamLink reads with GET.
     */
    @POST("stream/share")
    suspend fun shareStream(@Body shareRequest: StreamShareRequest)

    @FormUrlEncoded
    @POST("stream/ban")
    suspend fun streamBan(@Field("user_id") userId: Long, @Field("reason_id") reasonId: Int, @Field("time_sec") timeSec: Int)

    @GET("config")
    suspend fun config(): ConfigResponse

    @POST("report")
    suspend fun complain(@Body report: ReportRequest)

    /**
     * Removes a report with a DELETE carrying query parameters rather than a body; a null streamId
     * is dropped from the query.
     */
    @DELETE("report")
    suspend fun unblock(@Query("user_id") userId: Long, @Query("stream_id") streamId: Long?, @Query("reason_id") reasonId: Int)

    @FormUrlEncoded
    @POST("moderation/mute_global/stream_viewer")
    suspend fun muteOnAll(@Field("viewer_id") viewerId: Long, @Field("time_sec") timeSec: Int)

    @FormUrlEncoded
    @POST("moderation/mute/stream_viewer")
    suspend fun muteOnStream(@Field("streamer_id") streamerId: Long, @Field("viewer_id") viewerId: Long, @Field("time_sec") timeSec: Int)

    /**
     * The fixed platform=android query is part of the relative URL, and Retrofit appends lang
     * after it, giving for example terms/terms-of-use?platform=android&lang=en.
     */
    @GET("terms/terms-of-use?platform=android")
    suspend fun termsOfUse(@Query("lang") lang: String): TermsResponse

    /**
     * Uses the same query layout as termsOfUse.
     */
    @GET("terms/community-guidelines?platform=android")
    suspend fun communityGuidelines(@Query("lang") lang: String): TermsResponse

    @GET("terms/privacy-policy?platform=android")
    suspend fun privacyPolicy(@Query("lang") lang: String): TermsResponse

    /**
     * Answers with the same response type as notificationsUnseenCount, so the count after marking
     * comes back in this one call.
     */
    @POST("notification_center/mark_seen")
    suspend fun notificationMarkSeen(@Body request: NotificationMarkSeenRequest): NotificationUnseenCountResponse

    /**
     * Cursor paging. A null scrollId (the first page) is left out of the query.
     */
    @GET("notification_center/notifications")
    suspend fun notifications(@Query("limit") limit: Int, @Query("scroll_id") scrollId: String?): NotificationsPageResponse

    @GET("notification_center/unseen")
    suspend fun notificationsUnseenCount(): NotificationUnseenCountResponse

    /**
     * Here the user is a path segment, whereas leaderboardStreamers passes streamer_id as a query;
     * in both, period is sent as given.
     */
    @GET("leaderboard/fans/{user_id}")
    suspend fun leaderboard(@Path("user_id") userId: Long, @Query("period") period: String): LeaderboardResponse

    @GET("leaderboard/streamers")
    suspend fun leaderboardStreamers(@Query("streamer_id") streamerId: Long, @Query("period") period: String): LeaderboardResponse

    @GET("store/exchange_link")
    suspend fun exchangeLink(): LinkResponse

    @POST("stream/link")
    suspend fun streamObsLink(): LinkResponse

    /**
     * The stream id fills the path segment, so id 42 requests stream/finish/42.
     */
    @POST("stream/finish/{id}")
    suspend fun finishStreamById(@Path("id") streamId: Long): StreamFinish

    @GET("store/withdraw/link")
    suspend fun withdrawLink(): LinkResponse

    @GET("store/withdraw/history_link")
    suspend fun withdrawHistoryLink(): LinkResponse

    @PUT("user/profile")
    suspend fun editProfile(@Body data: EditProfileRequestData): UserData

    @POST("user/phone/link")
    suspend fun phoneLink(@Body request: PhoneVerifyRequest): LinkedAccount

    @GET("store/gift")
    suspend fun storeGifts(): GiftsResponse

    @GET("store/product")
    suspend fun storeProducts(): ProductsResponse

    @GET("store/purchase")
    suspend fun storePurchases(): PurchasesResponse

    @GET("store/task")
    suspend fun storeTasks(): TasksResponse

    @POST("user/stats/link")
    suspend fun statisticLink(): LinkResponse

    @GET("user/profile/{id}")
    suspend fun getUserById(@Path("id") userId: Long): UserData

    @GET("user/balance")
    suspend fun balance(): UserBalanceResponse

    /**
     * Buys by an integer product id, whereas validatePurchase takes the product id as a String
     * together with a token.
     */
    @FormUrlEncoded
    @POST("store/product")
    suspend fun buyProductById(@Field("id") productId: Int)

    /**
     * Returns Response<Unit> so a non-2xx status reaches the caller as a value instead of as an
     * HttpException.
     */
    @FormUrlEncoded
    @POST("store/purchase")
    suspend fun validatePurchase(@Field("product_id") productId: String, @Field("token") token: String): Response<Unit>
}
