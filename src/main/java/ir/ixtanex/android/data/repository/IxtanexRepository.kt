package ir.ixtanex.android.data.repository

/** Maps known server error codes onto a user-facing Persian message, or null for unknown codes. */
internal fun e2eeServerErrorText(code: String): String? = when {
    // Matching is by substring and the first branch wins, so a code containing several of these
    // keys gets the earlier message.
    code.contains("identity_exists") ->
        "کلید هویت این حساب قبلاً با رمز عبور دیگری ساخته شده و قابل جایگزینی نیست."
    code.contains("device_conflict") ->
        "این شناسه دستگاه قبلاً با کلید متفاوتی ثبت شده است."
    code.contains("device_revoked") ->
        "این دستگاه قبلاً لغو شده است؛ از یک دستگاه دیگر دوباره ثبتش کنید."
    code.contains("too_many_devices") ->
        "تعداد دستگاه‌های فعال به سقف رسیده است؛ یک دستگاه را حذف کنید."
    code.contains("invalid_signature") || code.contains("bad_device_signature") ->
        "امضای دستگاه معتبر نیست؛ ثبت متوقف شد."
    code.contains("not_enrolled") ->
        "ابتدا باید هویت رمزنگاری حساب ساخته شود."
    // Any code containing "schema" anywhere also lands here.
    code.contains("migration_required") || code.contains("schema") ->
        "مایگریشن رمزنگاری روی سرور اجرا نشده است."
    else -> null
}
