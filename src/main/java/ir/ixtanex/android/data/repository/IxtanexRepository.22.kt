package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.local.PreferencesManager

class IxtanexRepository(private val prefs: PreferencesManager) {

    // ────────── E2EE ──────────

    suspend fun e2eeChangePassword(oldPass: String, newPass: String): Result<String> {
        return try {
            // Without an enrolled identity only the account password is changed
            val statusRaw = e2eeStatusRaw()
            // A missing flag counts as not enrolled.
            val enrolled = statusRaw.get("enrolled")?.asBoolean ?: false
            if (!enrolled) return changePassword(oldPass, newPass)

            // Unwrap the server bundle with the old password when no local identity exists
            var identity = ir.ixtanex.android.data.crypto.E2eeManager.loadIdentity()
            if (identity == null) {
                val bundle = statusRaw.get("bundle")?.takeIf { !it.isJsonNull }?.asString
                    ?: return Result.failure(Exception("بسته کلید پیدا نشد"))
                identity = ir.ixtanex.android.data.crypto.E2eeManager.unwrapBundle(bundle, oldPass, prefs.getUserId())
                // The identity is saved locally before any later step, so it stays stored even if
                // rewrapping or the request fails.
                ir.ixtanex.android.data.crypto.E2eeManager.saveIdentity(identity.first, identity.second)
            }
            // Rewrap with the new password and verify the unwrap
            val newBundle = ir.ixtanex.android.data.crypto.E2eeManager.wrapBundle(identity.first, identity.second, newPass, prefs.getUserId())
            val verified = ir.ixtanex.android.data.crypto.E2eeManager.unwrapBundle(newBundle, newPass, prefs.getUserId())
            // Any mismatch aborts before the request goes out, so the server never stores a
            // password whose bundle cannot be opened.
            if (verified.second != identity.second)
                return Result.failure(Exception("بازبسته\u200cبندی کلید ناموفق بود"))

            // Send the password change together with the rewrapped bundle
            val csrf = fetchCsrf().ifEmpty { prefs.getCsrf() ?: "" }
            val jo = withAuthRetry({ changePasswordRequest(oldPass, newPass, csrf, newBundle) })
            val json = jo?.body() ?: return Result.failure(Exception("خطا در ارتباط با سرور"))
            // Anything but an explicit true counts as failure.
            if (json.get("success")?.asBoolean == true)
                Result.success("رمز عبور و بسته کلید به\u200cروزرسانی شدند")
            else Result.failure(Exception(json.get("message")?.takeIf { !it.isJsonNull }?.asString ?: "خطا در تغییر رمز"))
        } catch (e: Exception) { Result.failure(e) }
    }

    private fun <T> Result<T>.getOrException(): T = getOrThrow()

    suspend fun e2eeRevoke(deviceId: String): Result<Unit> = e2eeRevokeDevice(deviceId)


}
