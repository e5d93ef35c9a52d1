package ir.ixtanex.android.data.repository

import android.content.Context
import android.os.Build
import ir.ixtanex.android.data.api.IxtanexApi

// The calls that report a client error, send a support report and block or unblock a user,
// each going through the authenticated request path.
// Members used here, declared in other parts of the class:
//   private suspend fun fetchCsrf(): String
//   suspend fun <T> withAuthRetry(request: suspend () -> T, ...): T  (second callback optional)
class IxtanexRepository(context: Context) {

    private val ctx = context.applicationContext
    private val api: IxtanexApi = RetrofitClient.api

    /** گزارش خطای کلاینت به سرور. در صورت موفقیت public_code را برمی‌گرداند؛
     *  پاسخ ناموفق یا هر خطایی null می‌دهد. */
    suspend fun reportClientError(
            type: String,
            message: String,
            action: String? = null,
            groupId: Long = 0,
            stack: String? = null,
            route: String? = null,
            context: Map<String, Any?>? = null
    ): String? {
        return try {
            // A failed version lookup sends "unknown" instead of aborting the report.
            val version =
                try {
                    "v" + ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
                } catch (e: Exception) {
                    "unknown"
                }
            val body: MutableMap<String, Any?> =
                    mutableMapOf<String, Any?>(
                            "platform" to "android",
                            "type" to type,
                            "message" to message.take(1000),
                            "os" to "Android ${android.os.Build.VERSION.RELEASE}",
                            "device" to
                                    "${android.os.Build.MANUFACTURER.orEmpty()} ${android.os.Build.MODEL.orEmpty()}"
                                            .trim()
                                            .take(160),
                            "release" to version,
                            "app_version" to version
                    )
            // Optional fields are added only when they have content, so blank values never reach
            // the body.
            if (!action.isNullOrBlank()) body["action"] = action
            // A groupId of 0 means "no group", so group 0 is never sent.
            if (groupId != 0L) body["group_id"] = groupId
            if (!stack.isNullOrBlank()) body["stack"] = stack.take(8000)
            if (!route.isNullOrBlank()) body["route"] = route.take(200)
            if (!context.isNullOrEmpty()) body["context"] = context
            val res =
                    withAuthRetry {
                        // The token is fetched inside the block, so if withAuthRetry runs the
                        // block again, a new token is fetched with it.
                        api.reportClientError(authorization = fetchCsrf(), body = body)
                    }
            val data = res?.body()
            if (data != null && data.get("status")?.asString == "success") {
                // A JSON null public_code yields null instead of throwing from asString.
                data.get("public_code")?.takeUnless { it.isJsonNull }?.asString
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /** ارسال گزارش پشتیبانی برای public_code. در صورت موفقیت
     *  (true، public_code، متن تأیید همراه با ایمیل در صورت وجود) و در غیر این صورت null. */
    suspend fun sendSupportReport(publicCode: String): Triple<Boolean, String, String>? {
        return try {
            val res =
                    withAuthRetry {
                        api.createSupportReport(
                                authorization = fetchCsrf(),
                                body = mapOf<String, Any?>("public_code" to publicCode)
                        )
                    }
            val data = res?.body()
            if (data != null && data.get("status")?.asString == "success") {
                val pc =
                        data.get("public_code")?.takeUnless { it.isJsonNull }?.asString ?: publicCode
                val confirm = data.getAsJsonObject("confirm")
                val title =
                        confirm?.get("title")?.takeUnless { it.isJsonNull }?.asString
                                ?: "گزارش خطای شما با موفقیت ثبت شد."
                val email = confirm?.get("email")?.takeUnless { it.isJsonNull }?.asString ?: ""
                // The email goes on its own line, e.g. "title\nemail"; without an email the title
                // stands alone.
                Triple(true, pc, if (email.isNotBlank()) "$title\n$email" else title)
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /** بلاک/آنبلاک کاربر: action 'block'|'unblock'.
     *  returns blocked(Boolean) or null (پاسخ ناموفق یا خطا). */
    suspend fun setBlocked(userId: Long, block: Boolean): Boolean? {
        return try {
            val res =
                    withAuthRetry {
                        api.blockUser(
                                authorization = fetchCsrf(),
                                body =
                                        mapOf(
                                                "user_id" to userId,
                                                "action" to if (block) "block" else "unblock"
                                        )
                        )
                    }
            val data = res?.body()
            if (data != null && data.get("status")?.asString == "success") {
                // A success response without "blocked" also yields null, the same as a failure.
                data.get("blocked")?.asBoolean
            } else null
        } catch (e: Exception) {
            null
        }
    }

}
