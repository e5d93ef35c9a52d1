package ir.ixtanex.android.data.repository

import android.content.Context
import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.api.IxtanexApiClient
import ir.ixtanex.android.data.local.PreferencesManager
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File

class IxtanexRepository(private val context: Context) {

    private val api: IxtanexApi = IxtanexApiClient.getApi()
    private val prefs    = PreferencesManager(context)

    // ارسال متن E2EE
    suspend fun e2eeSendText_BWLJW6A(gid: Long, text: String, replyTo: Long): Result<JsonObject> {
        // If encryption fails, its error is returned at once and nothing is sent.
        val payload = e2eeEncryptPayload_hUnOzRk(gid,"text",text,replyTo).getOrElse { return Result.failure(it) }
        // The plain text field is left empty and enc = 2 is set, so the message content travels
        // only inside the encrypted payload.
        return sendMessage_p3iPjrY(gid, "", replyTo, enc = 2, e2ee = payload)
    }

    // ارسال لوکیشن E2EE
    suspend fun e2eeSendLocation_hUnOzRk(gid: Long, lat: Double, lng: Double, caption: String, replyTo: Long = 0L): Result<JsonObject> {
        val payload = e2eeEncryptPayload_hUnOzRk(gid,"location",mapOf("lat" to lat,"lng" to lng),replyTo).getOrElse { return Result.failure(it) }
        return sendMessage_p3iPjrY(gid, "", replyTo, enc = 2, e2ee = payload)
    }

    // ویرایش پیام E2EE
    suspend fun e2eeEditText_BWLJW6A(gid: Long, messageId: Long, text: String): Result<JsonObject> {
        val payload = e2eeEncryptPayload_hUnOzRk(gid,"edit",text,0L,messageId).getOrElse { return Result.failure(it) }
        return try {
            // Uses a freshly fetched CSRF token, then the stored one, then an empty string.
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            val r    = api.editMessage(csrf, mapOf("id" to messageId, "e2ee" to payload, "enc" to 2))
            // Success requires both an HTTP success and "success": true in the body, so the
            // non-null assertion below cannot throw.
            if (r.isSuccessful && r.body()?.get("success")?.asBoolean == true)
                Result.success(r.body()!!)
            else Result.failure(Exception(r.body()?.get("error")?.asString ?: "خطا در ویرایش"))
        } catch (e: Exception) { Result.failure(e) }
    }

    // رمزنگاری فایل قبل آپلود
    fun e2eeEncryptFile(file: File): JSONObject {
        // The whole file is read into memory before encryption.
        return ir.ixtanex.android.data.crypto.E2eeManager.encryptFile(file.readBytes())
    }

    // آپلود فایل رمزنگاری‌شده
    suspend fun e2eeUploadFile_BWLJW6A(gid: Long, file: File, kind: String = "document"): Result<JSONObject> {
        return try {
            val enc = ir.ixtanex.android.data.crypto.E2eeManager.encryptFile(file.readBytes())
            // If "bytes" is not a ByteArray, the cast throws and the catch returns a failure.
            val encB= enc.get("bytes") as ByteArray
            val csrf= fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            // Only ciphertext under a fixed file name is uploaded. The real name, key and nonce
            // appear only in the returned object.
            val body= MultipartBody.Part.createFormData("file","e2ee.bin",
                encB.toRequestBody("application/octet-stream".toMediaTypeOrNull()))
            val r   = api.e2eeUploadFile(body,
                gid.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                kind.toRequestBody("text/plain".toMediaTypeOrNull()),
                csrf.toRequestBody("text/plain".toMediaTypeOrNull()))
            val resBody = r.body() ?: return Result.failure(Exception("پاسخ خالی از سرور"))
            if (r.isSuccessful && resBody.get("success")?.asBoolean == true)
                Result.success(JSONObject()
                    .put("id",  resBody.get("id").asString)
                    .put("key", enc.getString("key"))
                    .put("nonce",enc.getString("nonce"))
                    .put("size",enc.getInt("size"))
                    .put("sha256",enc.getString("sha256"))
                    .put("name", file.name)
                    .put("mime", "application/octet-stream"))
            else Result.failure(Exception(resBody.get("error")?.asString ?: "خطا در آپلود رمزنگاری\u200cشده"))
        } catch (e: Exception) { Result.failure(e) }
    }

}
