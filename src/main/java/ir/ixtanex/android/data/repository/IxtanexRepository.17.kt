package ir.ixtanex.android.data.repository

import ir.ixtanex.android.data.crypto.E2eeManager
import ir.ixtanex.android.data.local.PreferencesManager
import org.json.JSONArray
import org.json.JSONObject
import org.gallarel.olm.OlmOutboundGroupSession

class IxtanexRepository(
    private val prefs: PreferencesManager
) {

    /**
     * Builds an end-to-end encrypted payload for a group chat: checks the chat state,
     * reuses or creates the outbound group session, shares its room key with devices
     * that lack it, and returns the "C2:"-prefixed envelope.
     */
    suspend fun e2eeEncryptPayload(
        gid: Long,
        type: String,
        body: Any?,
        replyTo: Long,
        target: Long,
    ): Result<String> {
        return try {
            requireUnlocked()
            val state = e2eeChatState(gid).getOrException()
            if (!state.ready) {
                val extra = if (state.missing.isEmpty()) "" else ": " + state.missing.joinToString("، ")
                return Result.failure(Exception("رمزنگاری سرتاسری آماده نیست$extra"))
            }
            // Channels and bot memberships are refused even when the state is ready.
            if (state.isChannel || state.reason == "bot_member") {
                return Result.failure(Exception("این گفتگو رمزنگاری سرتاسری ندارد"))
            }
            val myId = prefs.getUserId()
            val myDevice = E2eeManager.deviceId()
            val cid = E2eeManager.randomHex(16)
            val now = System.currentTimeMillis()
            val plain = JSONObject()
                .put("v", 2)
                .put("conv", gid.toString())
                .put("sender", myId.toString())
                .put("device", myDevice)
                .put("cid", cid)
                .put("mid", target)
                .put("type", type)
                .put("body", body)
                .put("reply_to", replyTo)
                .put("ts", now)
                .toString()
            // Reuse the outbound session while it matches the epoch, has fewer than 100
            // messages and is at most a week old; otherwise create one and escrow its key,
            // ignoring any escrow failure.
            val out = E2eeManager.getOutboundGroup(gid)?.takeIf {
                // The age limit is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. A session created at
                // the 100th message starts again at count 0.
                it.getInt("epoch") == state.epoch && it.getInt("count") < 100 &&
                    System.currentTimeMillis() - it.getLong("created") <= 7L * 24 * 60 * 60 * 1000
            } ?: E2eeManager.createOutboundGroup(gid, state.epoch).also { fresh ->
                runCatching { escrowPut(gid, fresh.getString("sid"), fresh.getString("key")) }
            }
            val sid = out.getString("sid")
            if (E2eeManager.getInboundGroup(gid, sid) == null) {
                // Keep an inbound copy under the same sid, only if none is stored yet.
                E2eeManager.storeInboundGroup(gid, sid, out.getString("key"))
            }
            // Share room key with devices that don't have it
            val shared = out.getJSONArray("shared")
            val sharedSet = (0 until shared.length()).map { shared.getString(it) }.toMutableSet()
            val newDevices = state.devices.map { it.deviceId }.filter { it != myDevice && !sharedSet.contains(it) }
            if (newDevices.isNotEmpty()) {
                val sessions = ensureSessions(state, newDevices)
                val messages = mutableListOf<Map<String, Any?>>()
                for (deviceId in newDevices) {
                    // Devices with no Olm session are skipped and stay out of sharedSet, so they
                    // are offered the key again on the next send.
                    val session = sessions[deviceId] ?: continue
                    val key = JSONObject()
                        .put("v", 2)
                        .put("kind", "room_key")
                        .put("conv", gid.toString())
                        .put("sid", out.getString("sid"))
                        .put("key", out.getString("key"))
                        .put("epoch", out.getInt("epoch"))
                        .put("sender", myId.toString())
                        .put("device", E2eeManager.deviceId())
                    val encrypted = E2eeManager.encryptOlm(session, key.toString())
                    messages += mapOf(
                        "recipient_device" to deviceId,
                        "kind" to "room_key",
                        "olm_type" to encrypted.mType,
                        "body" to encrypted.mCipherText
                    )
                    // Olm encryption changes the session state, so it is saved after each message.
                    E2eeManager.saveSession(deviceId, session)
                    sharedSet.add(deviceId)
                }
                sendToDevice(gid, messages)
                // The shared list is saved only after sendToDevice returns; if that throws, these
                // devices get the key again next time.
                out.put("shared", JSONArray(sharedSet.toList()))
                E2eeManager.saveOutboundGroup(gid, out)
            }
            val session = out.get("session") as OlmOutboundGroupSession
            // Read the index before encrypting, because encryption advances it; idx must be the
            // index this ciphertext was made with.
            val idx = session.messageIndex()
            val ct = E2eeManager.encryptGroup(session, plain)
            // The count is raised after each message, so one session encrypts at most 100
            // messages.
            out.put("count", out.getInt("count") + 1)
            E2eeManager.saveOutboundGroup(gid, out)
            val payload = JSONObject()
                .put("v", 2)
                .put("proto", "ixtanex")
                .put("alg", "megolm")
                .put("conv", gid.toString())
                .put("sender", myId.toString())
                .put("device", myDevice)
                .put("cid", cid)
                .put("type", type)
                .put("ts", now)
                .put("epoch", out.getInt("epoch"))
                .put("sid", out.getString("sid"))
                .put("idx", idx)
                .put("ct", ct)
            // An edit changes only the outer type to "edit". The encrypted plaintext keeps the
            // given type and carries target as mid.
            if (target > 0) {
                payload.put("type", "edit")
                payload.put("target", target)
            }
            return Result.success("C2:" + payload.toString())
        } catch (e: Exception) {
            // Errors, including from requireUnlocked, are returned as a failure rather than
            // thrown.
            Result.failure(e)
        }
    }

    companion object {
    }

}
