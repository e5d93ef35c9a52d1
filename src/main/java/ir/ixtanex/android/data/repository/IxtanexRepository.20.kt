package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.crypto.E2eeManager
import org.json.JSONArray
import org.json.JSONObject
import org.gallarel.olm.OlmSession

class IxtanexRepository
 {

    /**
     * Parses and decrypts one `C2:` envelope (olm, megolm or svc) and checks the inner message
     * against the envelope. Content without the `C2:` prefix is returned as a plain text payload.
     */
    suspend fun e2eeDecrypt(gid: Long, content: String, mid: Long = 0): Result<E2eePayload> {
        if (!content.startsWith("C2:")) return Result.success(E2eePayload("text", content))
        try {
            requireUnlocked()
            val st = e2eeChatState(gid).getOrException<E2eeChatState>()
            val env = JSONObject(content.substring(3))
            if (env.optString("proto") != "ixtanex" || env.optInt("v") != 2)
                return Result.failure(Exception("نسخه پیام پشتیبانی نمی‌شود"))
            if (env.optString("conv") != gid.toString())
                return Result.failure(Exception("پیام برای این گفتگو نیست"))
            val member = st.members.firstOrNull { it.userId == env.optLong("sender") }
                ?: return Result.failure(Exception("فرستنده پیام شناخته نشده است"))
            val dev = member.devices.firstOrNull { it.deviceId == env.optString("device") }
                ?: return Result.failure(Exception("دستگاه فرستنده شناخته نشده است"))
            val alg = env.optString("alg")
            val inner = when (alg) {
                "megolm" -> {
                    val sid = env.optString("sid")
                    var grp = E2eeManager.getInboundGroup(gid, sid)
                    if (grp == null) {
                        // Missing group keys are looked for in the pending queue first, then in
                        // escrow, and each further lookup runs only while the key is still absent.
                        processE2eePending(); grp = E2eeManager.getInboundGroup(gid, sid)
                        if (grp == null) { fetchEscrow(gid); grp = E2eeManager.getInboundGroup(gid, sid) }
                    }
                    if (grp == null) return Result.failure(Exception("کلید این پیام هنوز دریافت نشده است"))
                    val (sess, meta) = grp
                    val idx = env.optLong("idx")
                    val seen = meta.optJSONArray("seen") ?: JSONArray()
                    var replayed = false
                    for (i in 0 until seen.length()) {
                        // entries are either {i, m} objects or plain indexes
                        val n = when (val x = seen.opt(i)) { is JSONObject -> x.optLong("i"); is Number -> x.toLong(); else -> -1L }
                        if (n == idx) { val m = (seen.opt(i) as? JSONObject)?.optLong("m") ?: 0L
                            // An index already recorded under a different non-zero message id
                            // counts as a replay. The same id passes, so the same message can be
                            // decrypted again.
                            if (mid != 0L && m != 0L && m != mid) replayed = true
                            break }
                    }
                    if (replayed) return Result.failure(Exception("این پیام قبلاً دریافت شده است"))
                    val import = E2eeManager.decryptGroup(sess, env.optString("ct"))
                    // The index inside the ciphertext must equal the envelope's "idx". Otherwise
                    // the replay check above would have tested an index the sender never used.
                    if (import.mIndex != idx) return Result.failure(Exception("شماره پیام گروهی مطابقت ندارد"))
                    // The replay list is only written when a message id is known. With the default
                    // mid of 0, nothing is recorded.
                    if (mid > 0) {
                        var dup = false
                        for (i in 0 until seen.length()) {
                            val x = seen.opt(i)
                            if (x is JSONObject && x.optLong("i") == idx && x.optLong("m") == mid) { dup = true; break }
                        }
                        if (!dup) {
                            seen.put(JSONObject().put("i", idx).put("m", mid))
                            // past 200 entries, drop the oldest one
                            if (seen.length() > 200) meta.put("seen", JSONArray().also { a -> for (i in 1 until seen.length()) a.put(seen.get(i)) })
                            // The -1 default lets a first index of 0 become the stored maximum.
                            meta.put("max", maxOf(meta.optLong("max", -1), import.mIndex))
                            E2eeManager.saveInboundGroup(gid, sid, meta)
                        }
                    }
                    import.mDecryptedMessage
                }
                "svc" -> {
                    val dev0 = E2eeManager.deviceId()
                    val entry = env.optJSONObject("ct")?.optJSONObject(dev0)
                        ?: return Result.failure(Exception("این پیام برای این دستگاه نیست"))
                    val sk = E2eeManager.loadPkPrivateKey()
                        ?: return Result.failure(Exception("کلید رمزگشایی پیام‌های خدماتی این دستگاه موجود نیست"))
                    E2eeManager.pkDecrypt(sk, entry.optString("e"), entry.optString("m"), entry.optString("c"))
                }
                "olm" -> {
                    val devId = E2eeManager.deviceId()
                    val entry = env.optJSONObject("ct")?.optJSONObject(devId)
                        ?: return Result.failure(Exception("این پیام برای این دستگاه نیست"))
                    val key = E2eeManager.loadSession(dev.deviceId)
                    var sess: OlmSession? = null
                    var plain: String? = null
                    if (key != null) {
                        try {
                            sess = key
                            plain = E2eeManager.decryptOlm(key, entry.optLong("t"), entry.optString("b"))
                        } catch (t: Throwable) { sess = null; plain = null }
                    }
                    if (plain == null) {
                        // Only a type 0 message can start a new inbound session. Any other type
                        // fails here, including one whose decryption with the stored session
                        // threw.
                        if (entry.optInt("t") != 0) return Result.failure(Exception("نشست رمزنگاری پیدا نشد"))
                        sess = E2eeManager.createInboundSession(dev.curve25519, entry.optString("b"))
                        E2eeManager.saveSession(dev.deviceId, sess!!)
                        plain = E2eeManager.decryptOlm(sess, entry.optLong("t"), entry.optString("b"))
                    }
                    // Decryption changes the session state, so it is saved again after each
                    // message.
                    E2eeManager.saveSession(dev.deviceId, sess!!)
                    plain!!
                }
                else -> return Result.failure(Exception("الگوریتم پیام پشتیبانی نمی‌شود"))
            }
            val j = JSONObject(inner)
            // The fields inside the decrypted message must match the outer envelope, so an
            // envelope cannot relabel its content for another conversation, sender, device or
            // type.
            if (j.optString("conv") != gid.toString() || j.optString("sender") != env.optString("sender")
                || j.optString("device") != env.optString("device") || j.optString("cid") != env.optString("cid")
                || j.optString("type") != env.optString("type"))
                return Result.failure(Exception("زمینه پیام مطابقت ندارد"))
            // For an edit, the decrypted message must name the same target message as the
            // envelope.
            if (env.has("target") && j.optLong("mid") != env.optLong("target"))
                return Result.failure(Exception("هدف ویرایش مطابقت ندارد"))
            return Result.success(payloadFromInner(j))
        } catch (e: Exception) { return Result.failure(e) }
    }

}
