package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.api.IxtanexApi
import ir.ixtanex.android.data.model.ChecklistPayload

class IxtanexRepository(
    private val api: IxtanexApi
) {

    // ===== Checklists =====

    suspend fun toggleChecklistItem(itemId: Long): Result<ChecklistPayload> {
        return try {
            val response = withAuthRetry {
                // The token is fetched inside the block, so each run of the block sends a newly
                // fetched token rather than reusing one.
                val csrf = fetchCsrf()
                api.toggleChecklistItem(csrf, mapOf("item_id" to itemId))
            }

            val body = response?.body()
            val checklist = checklistFromResponse(body)

            // Success needs both a true "success" flag and a parsed checklist. Otherwise the
            // server's "error" text is used, or the generic message if it has none.
            if (body?.get("success")?.takeIf { !it.isJsonNull }?.asBoolean == true && checklist != null) {
                Result.success(checklist)
            } else {
                val msg = body?.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "خطا"
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun addChecklistItem(checklistId: Long, text: String): Result<ChecklistPayload> {
        return try {
            val response = withAuthRetry {
                val csrf = fetchCsrf()
                api.addChecklistItem(csrf, mapOf("checklist_id" to checklistId, "text" to text))
            }

            val body = response?.body()
            val checklist = checklistFromResponse(body)
            // The "success" field is accepted either as the string "success" or as a boolean
            val successFlag = body?.get("success")?.takeIf { !it.isJsonNull }?.asString

            if (successFlag == "success" || (body?.get("success")?.takeIf { !it.isJsonNull }?.asBoolean == true && checklist != null)) {
                // If the string flag matched but no checklist was parsed, this throw is caught
                // below and returned as a failure.
                checklist?.let { Result.success(it) } ?: throw Exception("خطا")
            } else {
                val msg = body?.get("error")?.takeIf { !it.isJsonNull }?.asString ?: "خطا"
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ===== Forwarding =====

    /**
     * فقط payload {message_id, to_group_ids} ارسال می‌شود.
     */
    suspend fun forwardMessage(
        messageId: Long,
        toGroupIds: List<Long>
    ): Result<Unit> {
        return try {
            val response = withAuthRetry {
                val csrf = fetchCsrf()
                api.forwardMessage(csrf, mapOf(
                    "message_id" to messageId,
                    "to_group_ids" to toGroupIds
                ))
            }

            val body = response?.body()
            if (body != null) {
                // This endpoint reports through "status" and "message", not the "success" and
                // "error" fields the checklist calls read.
                if (body.get("status")?.asString == "success") {
                    Result.success(Unit)
                } else {
                    val msg = body.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در فوروارد"
                    Result.failure(Exception(msg))
                }
            } else {
                // A missing response or empty body is reported as a connection error.
                Result.failure(Exception("خطا در ارتباط با سرور"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
