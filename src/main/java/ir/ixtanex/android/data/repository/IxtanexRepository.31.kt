package ir.ixtanex.android.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi

class IxtanexRepository(private val ctx: Context) {

    private val api: IxtanexApi = ApiProvider.get(ctx)
    private val gson = Gson()

    /**
     * دانلود فایل قدیمی، آپلود رمزشده و فوروارد آن به گروه مقصد با E2EE
     * دستگاه گیرنده باید آن را رمزگشایی کند.
     */
    private suspend fun forwardLegacyMedia(gid: Long, path: String, caption: String,
        kind: String, docName: String? = null): Result<JsonObject> {
        var tmp: java.io.File? = null
        return try {
            val url = if (path.startsWith("http")) path else "https://web.messenger.example/".trimEnd('/') + "/" + path.trimStart('/')
            val bytes = java.net.URL(url).readBytes()
            val dir = java.io.File(ctx.cacheDir, "e2ee_plain").apply { mkdirs() }
            tmp = java.io.File(dir, kind + "-" + System.currentTimeMillis())
            tmp.writeBytes(bytes)
            val body = e2eeUploadFile(gid, tmp, kind).getOrThrow()
            val p = org.json.JSONObject().apply { put("", body.getString("")); put("key", body.getString("key")); put("nonce", body.getString("nonce"))
                put("size", body.getInt("size")); put("sha256", body.getString("sha256")); put("name", docName ?: "$kind-${System.currentTimeMillis()}"); put("mime", "application/octet-stream") }
            val map = mapOf("file" to gson.fromJson(p.toString(), Map::class.java), "caption" to caption)
            val enc = e2eeEncryptPayload(gid, kind, map, 0L).getOrElse { tmp.delete(); return Result.failure(it) }
            val r = sendMessage(gid, "", 0L, type = 2, content = enc); tmp?.delete(); r
        } catch (e: Exception) { try { tmp?.delete() } catch (_: Exception) {}
            Result.failure(e) }
    }


    suspend fun setGroupUsername(groupId: Long, username: String): Result<String?> {
        return try {
            val res = withAuthRetry({
                val csrf = fetchCsrf()
                api.setGroupUsername(csrf, mapOf("group_id" to groupId, "username" to username.trim()))
            })
            res?.body()?.let { json ->
                // JsonNull.asString کرش می‌کند → isJsonNull را چک کن
                fun s(k: String) = json.get(k)
                    ?.takeIf { !it.isJsonNull }?.asString
                if (json.get("status")?.asString == "success") Result.success(s("username"))
                else Result.failure(Exception(s("message") ?: "خطا در ثبت نام کاربری"))
            } ?: Result.failure(Exception("خطا در ارتباط با سرور"))
        } catch (e: Exception) { Result.failure(e) }
    }

}
