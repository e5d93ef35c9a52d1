/*
 * Declares the HTTP endpoints of the chat backend for Retrofit, which turns each suspend function
 * into one request that suspends until the server answers. Every method returns a raw Response, so
 * callers must check the status code and read the body themselves: ResponseBody for HTML or binary
 * replies, and JsonObject or JsonElement where the configured converter parses JSON. Write
 * requests carry a caller-supplied CSRF token in one of three ways: a form field, an X-CSRF-Token
 * header next to a JSON map body, or a multipart text part. Relative paths resolve against the
 * Retrofit base URL.
 */
package ir.ixtanex.android.data.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/**
 * Retrofit interface
 */
interface IxtanexApi {

    // ─── Auth ────────────────────────────────────────────────────────────────
    @GET("login")
    suspend fun getLoginPage(): Response<ResponseBody>

    @FormUrlEncoded
    @POST("login")
    suspend fun login(
        @Field("username")      username:   String,
        @Field("password")      password:   String,
        @Field("csrf_token")    csrf:       String,
        @Field("remember_me")   rememberMe: String? = null,
    ): Response<ResponseBody>

    /**
     * termsAgreement defaults to "on", the value an HTML form sends for a checked checkbox, so
     * Kotlin callers can omit it.
     */
    @FormUrlEncoded
    @POST("register")
    suspend fun register(
        @Field("username")         username:  String,
        @Field("email")            email:     String,
        @Field("fullname")         fullname:  String,
        @Field("password")         password:  String,
        @Field("password_confirm") passwordConfirm: String,
        @Field("csrf_token")       csrf:      String,
        @Field("terms_agreement")  termsAgreement: String = "on",
    ): Response<ResponseBody>

    /**
     * The leading slash resolves against the host root and drops any path in the base URL, unlike
     * the relative paths used everywhere else.
     */
    @GET("/")
    suspend fun getHomeHtml(): Response<ResponseBody>

    /**
     * The reply is an unparsed ResponseBody, which the caller has to close or consume.
     */
    @GET("logout")
    suspend fun logout(): Response<ResponseBody>

    // ─── Chat / Messages ─────────────────────────────────────────────────────
    @GET("chat.php")
    suspend fun getChatPage(@Query("group_id") gid: Long): Response<ResponseBody>

    /**
     * The result is only parsed as JSON; the interface declares no fields, so callers read keys
     * out of the JsonObject.
     */
    @GET("get_chat_info.php")
    suspend fun getChatInfo(@Query("group_id") gid: Long): Response<JsonObject>

    /**
     * One endpoint covers text, photos, documents, locations, replies, voice notes, encrypted
     * payloads and albums. Only the non-null optional fields are sent, so a plain text message
     * needs just the first three arguments. group_id is a String here, while most other endpoints
     * take a Long.
     */
    @FormUrlEncoded
    @POST("send_message.php")
    suspend fun sendMessage(
        @Field("group_id")     gid:     String,
        @Field("message")      message: String,
        @Field("csrf_token")   csrf:    String,
        @Field("photo")         photo:  String? = null,
        @Field("document")      document: String? = null,
        @Field("document_name") documentName: String? = null,
        @Field("isLocation")    isLocation: Int? = null,
        @Field("lat")           lat: Double? = null,
        @Field("lng")           lng: Double? = null,
        @Field("reply_to")      replyTo: Long? = null,
        @Field("voice_duration") voiceDuration: Int? = null,
        @Field("voice_waveform") voiceWaveform: String? = null,
        @Field("enc")           enc: Int? = null,
        @Field("e2ee")          e2ee: String? = null,
        @Field("media_group_id") mediaGroupId: String? = null,
        @Field("album")          album: String? = null,
    ): Response<JsonObject>

    @Multipart
    @POST("upload_message_photo.php")
    suspend fun uploadMessagePhoto(
        @Part file: MultipartBody.Part,
        @Part("csrf_token") csrf: RequestBody,
    ): Response<JsonObject>

    /**
     * The caller builds the whole body, including its media type, and this method adds no CSRF
     * header.
     */
    @POST("send_checklist.php")
    suspend fun sendChecklist(@Body body: RequestBody): Response<JsonObject>

    @POST("delete_message.php")
    suspend fun deleteMessage(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("edit_message.php")
    suspend fun editMessage(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("forward_message.php")
    suspend fun forwardMessage(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("block_user.php")
    suspend fun blockUser(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("delete_chat.php")
    suspend fun deleteChat(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    // ─── Group management ────────────────────────────────────────────────────
    @POST("update_group_name.php")
    suspend fun updateGroupName(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * Which keys the map needs is defined by the caller and the server; the interface does not
     * check them.
     */
    @POST("toggle_public.php")
    suspend fun togglePublic(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("set_group_username.php")
    suspend fun setGroupUsername(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    // ─── Group CRUD ──────────────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("create_group.php")
    suspend fun createGroup(
        @Field("group_name") name:  String,
        @Field("type")       type:  String,
        @Field("csrf_token") csrf:  String,
        @Header("X-CSRF-Token") csrfHeader: String? = null,
        @Header("Accept") accept: String = "application/json",
    ): Response<ResponseBody>

    /**
     * group_id travels in the query string while the token goes in the form body, so both parts
     * must be present in the same request.
     */
    @FormUrlEncoded
    @POST("delete_group.php")
    suspend fun deleteGroup(
        @Query("group_id") gid: Long,
        @Field("csrf_token") csrf: String,
    ): Response<ResponseBody>

    /**
     * This follows the same split as deleteGroup: the id goes in the query string and the token in
     * the form body. The reply is a raw body, not parsed JSON.
     */
    @FormUrlEncoded
    @POST("left_group.php")
    suspend fun leaveGroup(
        @Query("group_id") gid: Long,
        @Field("csrf_token") csrf: String,
    ): Response<ResponseBody>

    // ─── Members & moderation ────────────────────────────────────────────────
    @GET("get_members.php")
    suspend fun getMembers(@Query("group_id") gid: Long): Response<JsonObject>

    /**
     * Member moderation calls share the header-token, JSON-map request shape.
     */
    @POST("kick_member.php")
    suspend fun kickMember(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("moderate_member.php")
    suspend fun moderateMember(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("set_moderator.php")
    suspend fun setModerator(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("manage_member_tags.php")
    suspend fun manageMemberTags(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * Each map entry becomes one multipart part named by its key. A null photo is skipped by
     * Retrofit, so the same request works without an image. The method has no separate CSRF
     * parameter.
     */
    @Multipart
    @POST("manage_member_tags.php")
    suspend fun manageMemberTagsWithPhoto(
        @PartMap parts: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part photo: MultipartBody.Part?,
    ): Response<JsonObject>

    // ─── Polls / Pins / Reactions / Checklist ────────────────────────────────
    @POST("send_poll.php")
    suspend fun sendPoll(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * This is a header-token JSON call like sendPoll and closePoll.
     */
    @POST("vote_poll.php")
    suspend fun votePoll(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("close_poll.php")
    suspend fun closePoll(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("pin_message.php")
    suspend fun pinMessage(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("react_message.php")
    suspend fun reactMessage(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * This is a read-only GET. It needs only the group id and no token.
     */
    @GET("get_bot_commands.php")
    suspend fun getBotCommands(@Query("group_id") groupId: Long): Response<JsonObject>

    @POST("add_checklist_item.php")
    suspend fun addChecklistItem(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @POST("toggle_checklist_item.php")
    suspend fun toggleChecklistItem(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    // ─── Invite / Join ───────────────────────────────────────────────────────
    @GET("invite_link.php")
    suspend fun getInviteLink(@Query("group_id") gid: Long): Response<JsonObject>

    /**
     * The same path also answers a GET through getInviteLink. This POST variant is the one that
     * carries the token and a JSON body.
     */
    @POST("invite_link.php")
    suspend fun inviteLinkPost(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * This mixes a query-string group id with form fields for the user id and the token.
     */
    @FormUrlEncoded
    @POST("invite_user.php")
    suspend fun inviteUser(
        @Query("group_id") gid: Long,
        @Field("user_id")   uid: Long,
        @Field("csrf_token") csrf: String,
    ): Response<ResponseBody>

    /**
     * The Accept default asks the server for JSON, but the reply is still returned as a raw body,
     * which the caller must parse.
     */
    @GET("join.php")
    suspend fun joinByToken(
        @Query("token") token: String,
        @Header("Accept") accept: String = "application/json",
    ): Response<ResponseBody>

    /**
     * Joining directly goes through a JSON body, unlike requestJoin, which uses form fields.
     */
    @POST("join_group.php")
    suspend fun joinGroup(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    @FormUrlEncoded
    @POST("request_join.php")
    suspend fun requestJoin(
        @Query("group_id") gid: Long,
        @Field("csrf_token") csrf: String,
    ): Response<ResponseBody>

    /**
     * Both lookups are optional, and null values are dropped from the query. Passing only username
     * sends just ?username=; passing neither sends no parameters at all.
     */
    @GET("get_group_preview.php")
    suspend fun getGroupPreview(
        @Query("username") username: String? = null,
        @Query("group_id") groupId: Long? = null,
    ): Response<JsonObject>

    // ─── Manage requests ─────────────────────────────────────────────────────
    @GET("manage_requests.php")
    suspend fun getManageRequestsPage(@Query("group_id") gid: Long): Response<ResponseBody>

    /**
     * action is a free-form string passed through unchanged. The request id goes in the form body
     * and the group id in the query string.
     */
    @FormUrlEncoded
    @POST("manage_requests.php")
    suspend fun manageRequest(
        @Query("group_id")   gid:    Long,
        @Field("request_id") rid:    Long,
        @Field("action")     action: String,
        @Field("csrf_token") csrf:   String,
    ): Response<ResponseBody>

    // ─── Profile / password ──────────────────────────────────────────────────
    @FormUrlEncoded
    @POST("update_profile_name.php")
    suspend fun updateProfileName(
        @Field("fullname")   name: String,
        @Field("csrf_token") csrf: String,
    ): Response<JsonObject>

    /**
     * This has the same multipart shape as uploadMessagePhoto: a named file part plus the token as
     * a text part.
     */
    @Multipart
    @POST("upload_profile.php")
    suspend fun uploadProfile(
        @Part file: MultipartBody.Part,
        @Part("csrf_token") csrf: RequestBody,
    ): Response<JsonObject>

    @Multipart
    @POST("upload_document.php")
    suspend fun uploadDocument(
        @Part file: MultipartBody.Part,
        @Part("csrf_token") csrf: RequestBody,
    ): Response<JsonObject>

    /**
     * A null bundle is omitted, so a plain password change sends only the old password, the new
     * password and the token.
     */
    @FormUrlEncoded
    @POST("change_password.php")
    suspend fun changePassword(
        @Field("old_password") oldPassword: String,
        @Field("new_password") newPassword: String,
        @Field("csrf_token")   csrf: String,
        @Field("bundle")       bundle: String? = null,
    ): Response<JsonObject>

    /**
     * sendAt is sent exactly as the caller formats it; no date conversion happens here.
     */
    @FormUrlEncoded
    @POST("schedule_message.php")
    suspend fun scheduleMessage(
        @Field("group_id")   gid: Long,
        @Field("message")   message: String,
        @Field("send_at")   sendAt: String,
        @Field("csrf_token") csrf: String,
    ): Response<JsonObject>

    /**
     * Every field travels as a multipart part, so the group id must be wrapped in a RequestBody,
     * just like the token.
     */
    @Multipart
    @POST("upload_group_photo.php")
    suspend fun uploadGroupPhoto(
        @Part("group_id") gid: RequestBody,
        @Part file: MultipartBody.Part,
        @Part("csrf_token") csrf: RequestBody,
    ): Response<JsonObject>

    // ─── Realtime ───────────────────────────────────────────────
    @GET("check_new_messages.php")
    suspend fun checkNewMessages(
        @Query("group_id") gid: Long,
        @Query("last_id") lastId: Long,
        @Query("last_deleted_id") lastDeletedId: Long,
        @Query("edited_after") editedAfter: String,
        @Query("reaction_after") reactionAfter: String,
        @Query("read_min") readMin: Long,
    ): Response<JsonObject>

    /**
     * This is a polling read with no token; it returns whatever JSON the server sends for the
     * group.
     */
    @GET("get_typing.php")
    suspend fun getTyping(@Query("group_id") gid: Long): Response<JsonObject>

    @GET("get_online_status.php")
    suspend fun getOnlineStatus(@Query("group_id") gid: Long): Response<JsonObject>

    /**
     * This is the write side of the typing indicator and needs the token header.
     */
    @POST("update_typing.php")
    suspend fun updateTyping(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    // ─── Misc ────────────────────────────────────────────────────────────────
    @POST("get_last_messages.php")
    suspend fun getLastMessages(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * Retrofit URL-encodes q, so spaces and non-ASCII search text can be passed as-is.
     */
    @GET("search_users.php")
    suspend fun searchUsers(@Query("q") q: String): Response<JsonObject>

    @POST("report_message.php")
    suspend fun reportMessage(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * The map allows nullable values, unlike most other endpoints. How null entries are written
     * depends on the configured converter.
     */
    @POST("support_report.php")
    suspend fun createSupportReport(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Response<JsonObject>

    /**
     * This sends no CSRF header, so the map is the only payload.
     */
    @POST("register_fcm_token.php")
    suspend fun registerFcmToken(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * This takes no parameters and returns whatever the session's pending calls are as JSON.
     */
    @GET("get_incoming_calls.php")
    suspend fun getIncomingCalls(): Response<JsonObject>

    @POST("bot_callback.php")
    suspend fun botCallback(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * This has the same nullable-value map as createSupportReport, with the token in a header.
     */
    @POST("report_client_error.php")
    suspend fun reportClientError(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Response<JsonObject>

    // ─── Calls / E2EE ───────────────────────────────────────────────────────
    @POST("webrtc_call.php")
    suspend fun webrtcCall(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Response<JsonObject>

    /**
     * It shares its path with e2eeStatus and e2eeChatState. This POST form carries the token and a
     * JSON body, while those GET forms pick an action by query parameter.
     */
    @POST("e2ee_api.php")
    suspend fun e2eeCall(@Header("X-CSRF-Token") csrf: String, @Body body: Map<String, @JvmSuppressWildcards Any>): Response<JsonObject>

    /**
     * Because the defaulted action comes before the required deviceId, a positional call with one
     * argument would bind to action. Kotlin callers must pass deviceId by name.
     */
    @GET("e2ee_api.php")
    suspend fun e2eeStatus(
        @Query("action") action: String = "status",
        @Query("device_id") deviceId: String,
    ): Response<JsonObject>

    /**
     * The same rule applies here: chatId must be passed by name if action is left at its default.
     */
    @GET("e2ee_api.php")
    suspend fun e2eeChatState(
        @Query("action") action: String = "chat_state",
        @Query("chat_id") chatId: Long,
    ): Response<JsonObject>

    /**
     * chat_id, kind and the token are text parts beside the file, so each must be wrapped in a
     * RequestBody.
     */
    @Multipart
    @POST("e2ee_upload.php")
    suspend fun e2eeUploadFile(
        @Part file: MultipartBody.Part,
        @Part("chat_id") chatId: RequestBody,
        @Part("kind") kind: RequestBody,
        @Part("csrf_token") csrf: RequestBody,
    ): Response<JsonObject>

    /**
     * The bytes come back unparsed in a ResponseBody, which the caller must read and close.
     */
    @GET("e2ee_file.php")
    suspend fun e2eeDownloadFile(@Query("id") id: String): Response<ResponseBody>

    // ─── Index (مکالمات) ────────────────────────────────────────────────────
    @POST("get_index_previews.php")
    suspend fun getIndexPreviews(
        @Header("X-CSRF-Token") csrf: String,
        @Body body: Map<String, @JvmSuppressWildcards Any>,
    ): Response<JsonElement>

    // ─── API / private chats ─────────────────────────────────────────────────
    @GET("api_resolve.php")
    suspend fun apiResolve(@Query("username") username: String): Response<JsonObject>

    @POST("start_pv.php")
    @FormUrlEncoded
    suspend fun startPv(
        @Field("user_id") userId: Long,
        @Field("csrf_token") csrf: String,
    ): Response<JsonObject>

    /**
     * Either identifier may be null and is then left out of the query, which lets callers look up
     * the chat by id or by username.
     */
    @GET("api_start_pv.php")
    suspend fun apiStartPv(
        @Query("user_id") userId: Long? = null,
        @Query("username") username: String? = null,
    ): Response<JsonObject>

    /**
     * Unlike its neighbours, this path has no .php suffix, and the reply is returned as a raw
     * body.
     */
    @GET("start_pv_by_username")
    suspend fun startPvByUsername(@Query("username") username: String): Response<ResponseBody>

    /**
     * The notice id and the token are sent as form fields, and the reply is parsed as JSON.
     */
    @FormUrlEncoded
    @POST("dismiss_notice.php")
    suspend fun dismissNotice(
        @Field("notice_id") nid: Long,
        @Field("csrf_token") csrf: String,
    ): Response<JsonObject>
}
