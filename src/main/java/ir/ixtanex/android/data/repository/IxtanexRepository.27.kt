package ir.ixtanex.android.data.repository

import com.google.gson.JsonObject
import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.model.PollPayload
import kotlinx.serialization.json.Json

class IxtanexRepository(
    private val api: IxtanexApi,
) {

    /**
     * Extra fields the server adds are ignored rather than failing the decode, and nulls or
     * unknown enum values fall back to the property defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    suspend fun updateGroupName(groupId: Long, name: String): Result<String> = try {
        val resp = withAuthRetry({
            // The token is fetched inside the block, so every attempt made through withAuthRetry
            // requests its own.
            val csrf = fetchCsrf()
            api.updateGroupName(csrf, mapOf("group_id" to groupId, "name" to name.trim()))
        })
        val body = resp?.body()
        if (body == null) {
            Result.failure(Exception("خطا در ارتباط با سرور"))
        } else if (body.get("status")?.asString == "success") {
            // The server's returned name wins; if it is absent or JSON null, the trimmed input is
            // used.
            Result.success(body.get("name")?.takeIf { !it.isJsonNull }?.asString ?: name.trim())
        } else {
            Result.failure(Exception(body.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در تغییر نام"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Extracts a PollPayload from an API response that embeds a `poll` object.
     */
    private fun pollFromResponse(obj: JsonObject?): PollPayload? = try {
        // A missing poll gives null, and a non-object poll throws and is caught as null.
        val pollObj = obj?.getAsJsonObject("poll") ?: return null
        json.decodeFromString<PollPayload>(pollObj.toString())
    } catch (e: Exception) {
        null
    }

    suspend fun sendPoll(
        gid: Long, question: String, options: List<String>,
        anonymous: Boolean, quiz: Boolean, correct: Int, explanation: String,
    ): Result<JsonObject> = try {
        val body = mutableMapOf<String, Any>(
            "group_id" to gid,
            "question" to question,
            "options" to options,
            "anonymous" to anonymous,
            "quiz" to quiz,
            "correct" to correct,
            "explanation" to explanation,
        )
        val resp = withAuthRetry({
            val csrf = fetchCsrf()
            api.sendPoll(csrf, body)
        })
        val obj = resp?.body()
        // HTTP success alone is not enough; the body must also hold success true.
        if (resp != null && resp.isSuccessful && obj != null && obj.get("success")?.takeIf { !it.isJsonNull }?.asBoolean == true) Result.success(obj)
        else Result.failure(Exception(obj?.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در ارسال نظرسنجی"))
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Cast a vote on a poll. */
    suspend fun votePoll(pollId: Long, option: Int): Result<PollPayload> = try {
        val resp = withAuthRetry({
            val csrf = fetchCsrf()
            api.votePoll(csrf, mapOf("poll_id" to pollId, "option" to option))
        })
        val body = resp?.body()
        val poll = pollFromResponse(body)
        val status = body?.get("status")?.takeIf { !it.isJsonNull }?.asString
        // A "success" status without a decodable poll still counts as failure.
        if (status == "success" && poll != null) Result.success(poll)
        else Result.failure(Exception(body?.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در ثبت رأی"))
    } catch (e: Exception) {
        Result.failure(e)
    }

}
