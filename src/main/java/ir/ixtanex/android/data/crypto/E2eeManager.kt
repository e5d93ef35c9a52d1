/*
 * Holds one signed-in user's end-to-end encryption material in a single process-wide object. That
 * material covers an Ed25519 identity seed, an Olm device account with per-peer Olm sessions,
 * per-chat Megolm outbound and inbound group sessions, a chunked AES-GCM file format and a
 * per-device PK key pair. Persistent secrets go through setSecret and getSecret, which prefix the
 * preference key with the current user id and seal the JSON with an Android Keystore AES-GCM key
 * that also binds that id as AAD. initialize must run before any persisted call, because prefs()
 * throws without a context and userId selects both storage keys and the Keystore alias. Olm-backed
 * methods call requireOlm first, and HashMap caches sit in front of storage until clearMemory or a
 * user switch drops them.
 */
package ir.ixtanex.android.data.crypto

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.KeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.olm.OlmAccount
import org.matrix.olm.OlmInboundGroupSession
import org.matrix.olm.OlmMessage
import org.matrix.olm.OlmOutboundGroupSession
import org.matrix.olm.OlmPkDecryption
import org.matrix.olm.OlmPkEncryption
import org.matrix.olm.OlmPkMessage
import org.matrix.olm.OlmPkSigning
import org.matrix.olm.OlmSession
import org.matrix.olm.OlmUtility

/**
 * End-to-end encryption state for the signed-in user. Owns:
 *   - per-user Keystore-backed local AES key (versioned bundle storage)
 *   - identity (Ed25519) seed + cross-signing
 *   - device account (Olm Account) + per-device Olm sessions
 *   - per-chat Megolm group sessions
 *   - file envelope (AES-256-GCM chunks of 1 MiB)
 *
 * Olm, Megolm and Ed25519 primitives are delegated to the native libolm
 * bindings (`org.matrix.olm`).
 */

object E2eeManager {

    const val PREFIX = ""
    /**
     * Version tag written into sealed blobs and identity bundles; unseal and unwrapBundle reject
     * any other value.
     */
    const val PROTO = 2
    /**
     * Plaintext chunk size for the file envelope: a 2,500,000-byte file splits into 3 chunks, the
     * last holding 402,848 bytes.
     */
    private const val CHUNK = 1024 * 1024

    /**
     * Written into each new bundle; unwrapBundle reads the count back from the bundle and falls
     * back to this only when it is absent, so raising it keeps older bundles readable.
     */
    const val PBKDF2_ITERS = 600_000
    private const val KEYSTORE = "AndroidKeyStore"
    private const val PREFS = "ixtanex_e2ee_v2"

    // Only touch libolm once per process; record failure instead of throwing on
    // devices whose ABI is not packaged.
    @Volatile private var olmLibLoaded = false

    /** Loads and probes the native Olm library lazily on first E2EE use. */
    @Synchronized
    fun ensureOlmLoaded(): Boolean {
        // Only success is remembered; after a failure the flag stays false and the next call
        // retries the load. @Synchronized keeps concurrent first calls from loading twice.
        if (olmLibLoaded) return true
        olmLibLoaded = try {
            System.loadLibrary("")
            // Passing initialize=true runs the binding's static initialisation now, so a link
            // failure surfaces inside this try rather than at a later Olm call.
            Class.forName("org.matrix.olm.OlmManager", true, this::class.java.classLoader)
            true
        } catch (e: Throwable) {
            Log.e("E2eeManager", "Unable to load libolm JNI (check that the APK contains libolm.so for this device ABI)", e)
            false
        }
        return olmLibLoaded
    }

    private fun requireOlm() {
        // Turns an unavailable native library into an IllegalStateException with a fixed message
        // that callers can match on.
        if (!ensureOlmLoaded()) throw IllegalStateException("olm_native_unavailable")
    }

    // -------- base64 helpers --------

    private val B64_ALPHABET: CharArray =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray()

    /**
     * Standard padded base64. Example: bytes 0x4D 0x61 give triple 0x4D6100, whose 6-bit groups
     * 19, 22 and 4 map to "TWE", and the missing third byte adds "=".
     */
    private fun b64(data: ByteArray): String {
        // Exact capacity: four output characters per started group of three input bytes.
        val out = StringBuilder(((data.size + 2) / 3) * 4)
        var i = 0
        while (i < data.size) {
            val b0 = data[i].toInt() and 0xFF
            val b1 = if (i + 1 < data.size) data[i + 1].toInt() and 0xFF else 0
            val b2 = if (i + 2 < data.size) data[i + 2].toInt() and 0xFF else 0
            val triple = (b0 shl 16) or (b1 shl 8) or b2
            out.append(B64_ALPHABET[(triple ushr 18) and 0x3F])
            out.append(B64_ALPHABET[(triple ushr 12) and 0x3F])
            out.append(if (i + 1 < data.size) B64_ALPHABET[(triple ushr 6) and 0x3F] else '=')
            out.append(if (i + 2 < data.size) B64_ALPHABET[triple and 0x3F] else '=')
            i += 3
        }
        return out.toString()
    }

    private fun b64np(data: ByteArray): String = b64(data).trimEnd(*charArrayOf())

    /**
     * Accepts both the standard and the URL-safe alphabet and input with or without padding.
     * Characters outside the alphabet decode as 0 instead of raising.
     */
    private fun unb64(text: String): ByteArray {
        val clean = text.trim().replace('-', '+').replace('_', '/')
        // Restores the padding: a length of 6 gets 2 '=' characters, and a length of 8 gets none.
        val pad = ((4 - clean.length % 4) % 4)
        val fixed = clean + "=".repeat(pad)
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < fixed.length) {
            val c0 = B64_ALPHABET.indexOf(fixed[i]).coerceAtLeast(0)
            val c1 = B64_ALPHABET.indexOf(fixed[i + 1]).coerceAtLeast(0)
            // A '=' becomes the -1 sentinel, which suppresses the matching byte write at 119-120;
            // "TWE=" therefore yields two bytes.
            val c2 = if (fixed[i + 2] == '=') -1 else B64_ALPHABET.indexOf(fixed[i + 2]).coerceAtLeast(0)
            val c3 = if (fixed[i + 3] == '=') -1 else B64_ALPHABET.indexOf(fixed[i + 3]).coerceAtLeast(0)
            val triple = (c0 shl 18) or (c1 shl 12) or ((if (c2 < 0) 0 else c2) shl 6) or (if (c3 < 0) 0 else c3)
            out.write((triple ushr 16) and 0xFF)
            if (c2 >= 0) out.write((triple ushr 8) and 0xFF)
            if (c3 >= 0) out.write(triple and 0xFF)
            i += 4
        }
        return out.toByteArray()
    }

    // -------- Keystore-bound local AES key --------

    private fun alias(uid: Long) = "ixtanex_e2ee_${uid}"

    /**
     * Fetches or creates a non-exportable AES-256 GCM key under an alias derived from the uid. The
     * key is looked up on every call rather than cached.
     */
    private fun localKey(uid: Long): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        if (ks.containsAlias(alias(uid))) {
            return ks.getKey(alias(uid), null) as SecretKey
        }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(alias(uid), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    private fun seal(obj: JSONObject): String {
        val key = localKey(userId)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider picks a fresh one; it is read back from cipher.iv and
        // stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The user id as AAD makes a blob sealed for one user fail authentication when opened
        // while another user is active.
        cipher.updateAAD("$userId".toByteArray(Charsets.UTF_8))
        val ct = cipher.doFinal(obj.toString().toByteArray(Charsets.UTF_8))
        return JSONObject()
            .put("", PROTO)
            .put("", b64(cipher.iv))
            .put("", b64(ct))
            .toString()
    }

    private fun unseal(raw: String?): JSONObject? {
        // Returns null for a blank value, a version mismatch, or any decrypt or parse failure, so
        // callers cannot tell a missing secret from an unreadable one.
        if (raw.isNullOrBlank()) return null
        return try {
            val obj = JSONObject(raw)
            // This return exits unseal itself, not just the try expression.
            if (obj.optInt("") != PROTO) return null
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, localKey(userId), GCMParameterSpec(128, unb64(obj.getString(""))))
            cipher.updateAAD("$userId".toByteArray(Charsets.UTF_8))
            val plain = cipher.doFinal(unb64(obj.getString("")))
            JSONObject(String(plain, Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
    }

    private fun prefs(): SharedPreferences {
        // Throws until initialize has stored a context.
        val c = appContext ?: throw IllegalStateException("e2ee_not_initialized")
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
    /**
     * The user id and the name are concatenated with no separator, e.g. user 42 and "device" give
     * "42device", the same key forgetDevice removes.
     */
    private fun setSecret(key: String, obj: JSONObject) { prefs().edit().putString("$userId$key", seal(obj)).apply() }
    private fun getSecret(key: String): JSONObject? = unseal(prefs().getString("$userId$key", null))

    // -------- module state --------

    @Volatile private var appContext: Context? = null
    @Volatile private var userId: Long = 0
    @Volatile private var deviceId: String = ""
    /**
     * Publicly readable and writable; saveIdentity and loadIdentity set it, and clearMemory nulls
     * it.
     */
    @Volatile var identitySeed: ByteArray? = null
    @Volatile private var identityPub: String = ""

    /**
     * Non-null only after saveDevice or loadDevice; session creation throws "e2ee_locked" while it
     * is null.
     */
    @Volatile private var account: OlmAccount? = null

    /**
     * Live Olm sessions keyed by peer device id, filled by loadSession and saveSession.
     */
    private val sessionCache = HashMap<String, OlmSession>()
    /**
     * Keyed "chatId:sid"; each entry pairs the live inbound session with its stored record so
     * callers can update the record and pass it to saveInboundGroup.
     */
    private val inboundCache = HashMap<String, Pair<OlmInboundGroupSession, JSONObject>>()
    /**
     * Keyed by chat id; each record holds the live OlmOutboundGroupSession under "session" beside
     * its persisted fields.
     */
    private val outboundCache = HashMap<Long, JSONObject>()

    /**
     * Drops references only; sealed records and deviceId survive, so loadDevice and loadIdentity
     * can restore the state later.
     */
    fun clearMemory() {
        account = null
        identitySeed = null
        identityPub = ""
        sessionCache.clear(); inboundCache.clear(); outboundCache.clear()
    }

    fun forgetDevice() {
        // Removes only the sealed device record and the stored device id; identity, sessions and
        // group records stay. A prefs failure, e.g. before initialize, is swallowed so memory is
        // still cleared.
        try {
            prefs().edit().remove("${userId}device").remove("device_id_$userId").apply()
        } catch (_: Exception) {}
        clearMemory()
        deviceId = ""
    }

    fun initialize(ctx: Context, uid: Long) {
        appContext = ctx.applicationContext
        // Drop in-memory state whenever the active account changes.
        if (userId != uid) {
            clearMemory()
            deviceId = ""
        }
        userId = uid
        if (deviceId.isBlank()) {
            deviceId = prefs().getString("device_id_$uid", null) ?: ""
        }
    }

    fun setDeviceId(id: String) {
        deviceId = id
        // Stored in plain preferences, not sealed, under a key that includes the current user id.
        prefs().edit().putString("device_id_$userId", id).apply()
    }

    fun deviceId(): String = deviceId

    /**
     * clearMemory relocks the manager by nulling the account.
     */
    fun isUnlocked(): Boolean = account != null

    // -------- random / encoding --------

    fun b64Encode(bytes: ByteArray): String = b64(bytes)
    fun b64Decode(text: String): ByteArray = unb64(text)
    fun b64NoPad(bytes: ByteArray): String = b64np(bytes)

    /**
     * Builds a new SecureRandom on each call.
     */
    private fun random(n: Int): ByteArray = ByteArray(n).also { SecureRandom().nextBytes(it) }

    fun randomHex(n: Int): String = random(n).joinToString("") { "".format(it) }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }

    // -------- canonical signing strings --------

    fun deviceSigningString(r: JSONObject): String =
        "${r.optString("user_id")}\n${r.optString("device_id")}\n${r.optString("platform")}\n" +
            "${b64(r.optString("name", "").toByteArray(Charsets.UTF_8))}\n" +
            "${r.optString("curve25519")}\n${r.optString("")}"

    /**
     * The "self:" prefix separates the device's own signed string from the identity-signed one, so
     * a signature over one cannot verify as the other.
     */
    fun deviceSelfSigningString(r: JSONObject): String = "self:" + deviceSigningString(r)

    // -------- identity / ed25519 (cross-signing) --------

    fun generateIdentitySeed(): ByteArray {
        requireOlm()
        return OlmPkSigning.generateSeed()
    }

    fun identityPublic(seed: ByteArray): String {
        requireOlm()
        // initWithSeed returns the public key; the signing object is released in finally even when
        // init fails.
        val s = OlmPkSigning(); return try { s.initWithSeed(seed) } finally { s.releaseSigning() }
    }

    fun signWithIdentity(seed: ByteArray, message: String): String {
        requireOlm()
        val s = OlmPkSigning()
        return try { s.initWithSeed(seed); s.sign(message) } finally { s.releaseSigning() }
    }

    fun verifyDeviceRecord(record: JSONObject, identityPubB64: String): Boolean {
        requireOlm()
        val u = OlmUtility()
        return try {
            // Both checks must pass: account_sig against the caller-supplied identity key, and
            // device_sig against the signing key carried in the record itself.
            u.verifyEd25519Signature(record.optString("account_sig"), identityPubB64, deviceSigningString(record))
            u.verifyEd25519Signature(record.optString("device_sig"), record.optString(""), deviceSelfSigningString(record))
            true
        } catch (_: Exception) {
            false
        } finally {
            u.releaseUtility()
        }
    }

    fun safetyNumber(a: String, b: String): String {
        // Sorting makes the value order-independent: safetyNumber(x, y) equals safetyNumber(y, x).
        // The two keys are joined with '|' before hashing.
        val sorted = listOf(a, b).sorted()
        return sha256Hex("${sorted[0]}|${sorted[1]}".toByteArray(Charsets.UTF_8))
    }

    // -------- identity escrow --------

    fun escrowKey(uid: Long, seed: ByteArray): ByteArray {
        // Two HMAC-SHA256 passes: the first uses a constant key to turn the seed into an
        // intermediate key, and the second, keyed with that, covers "escrow|uid" plus a 0x01 byte.
        // The 32-byte result serves as an AES-256 key.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec("".toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val mk = mac.doFinal(seed)
        mac.init(SecretKeySpec(mk, "HmacSHA256"))
        mac.update("escrow|$uid".toByteArray(Charsets.UTF_8))
        mac.update(0x01.toByte())
        return mac.doFinal()
    }

    private fun escrowAad(uid: Long, chatId: Long, sid: String): ByteArray =
        "$uid|$chatId|$sid".toByteArray(Charsets.UTF_8)

    fun escrowWrap(uid: Long, chatId: Long, sid: String, sessionKey: String, seed: ByteArray): String {
        val wk = escrowKey(uid, seed)
        val iv = random(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(wk, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(escrowAad(uid, chatId, sid))
        val ct = c.doFinal(sessionKey.toByteArray(Charsets.UTF_8))
        // Output is "iv:ciphertext", both in standard base64; the alphabet has no ':', so the
        // split in escrowUnwrap is unambiguous.
        return "${b64(iv)}:${b64(ct)}"
    }

    fun escrowUnwrap(uid: Long, chatId: Long, sid: String, wrapped: String, seed: ByteArray): String {
        val parts = wrapped.split(":")
        // Any other shape throws IllegalArgumentException. A wrong seed or mismatched ids make
        // doFinal throw instead of returning text.
        require(parts.size == 2) { "invalid_escrow" }
        val wk = escrowKey(uid, seed)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(wk, "AES"), GCMParameterSpec(128, unb64(parts[0])))
        c.updateAAD(escrowAad(uid, chatId, sid))
        return String(c.doFinal(unb64(parts[1])), Charsets.UTF_8)
    }

    // -------- identity bundle wrap (PBKDF2 + AES-GCM) --------

    fun deriveKwk(password: String, salt: ByteArray, iterations: Int = PBKDF2_ITERS): ByteArray {
        val f = SecretKeyFactory.getInstance("")
        val spec: KeySpec = PBEKeySpec(password.toCharArray(), salt, iterations, 256)
        // Yields a 256-bit key; the cost grows linearly with iterations.
        return f.generateSecret(spec).encoded
    }

    private fun identityAad(uid: Long): ByteArray = "$uid".toByteArray(Charsets.UTF_8)

    fun wrapBundle(seed: ByteArray, pub: String, password: String, uid: Long): String {
        // A fresh salt and nonce on each call mean the same password and seed produce a different
        // bundle every time.
        val salt = random(16)
        val iv = random(12)
        val kwk = deriveKwk(password, salt)
        val plain = JSONObject()
            .put("", PROTO)
            .put("seed", b64np(seed))
            .put("", pub)
            .put("created", System.currentTimeMillis())
            .toString()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(kwk, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(identityAad(uid))
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return JSONObject()
            .put("", PROTO)
            .put("", "")
            .put("", PBKDF2_ITERS)
            .put("salt", b64np(salt))
            .put("nonce", b64np(iv))
            .put("", b64np(ct))
            .toString()
    }

    fun unwrapBundle(bundleJson: String, password: String, uid: Long): Pair<ByteArray, String> {
        val o = JSONObject(bundleJson)
        // Rejects bundles whose version or marker fields differ from what wrapBundle writes.
        if (o.optInt("") != PROTO || o.optString("") != "") {
            throw IllegalArgumentException("unsupported_bundle")
        }
        val salt = unb64(o.getString("salt"))
        val iv = unb64(o.getString("nonce"))
        val ct = unb64(o.getString(""))
        // Sizes match what wrapBundle produces; GCM output is the plaintext plus a 16-byte tag, so
        // 17 bytes is the smallest ciphertext with any plaintext.
        if (salt.size != 16 || iv.size != 12 || ct.size < 17) {
            throw IllegalArgumentException("invalid_bundle")
        }
        val iters = o.optInt("", PBKDF2_ITERS)
        val kwk = deriveKwk(password, salt, iters)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(kwk, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(identityAad(uid))
        // A wrong password, a wrong uid or a tampered field fails here with an exception, before
        // any JSON is parsed.
        val plain = cipher.doFinal(ct)
        val inner = JSONObject(String(plain, Charsets.UTF_8))
        val seed = unb64(inner.getString("seed"))
        val pub = inner.getString("")
        // The seed is length-checked only after decryption; anything other than 32 bytes is
        // rejected.
        if (seed.size != 32) throw IllegalArgumentException("invalid_seed")
        return Pair(seed, pub)
    }

    // -------- device account --------

    fun createDeviceAccount(): Pair<OlmAccount, String> {
        requireOlm()
        // The account and the device id are kept only in the returned pair until saveDevice
        // persists them.
        val acc = OlmAccount()
        return Pair(acc, randomHex(16))
    }

    fun signedDeviceRecord(
        acc: OlmAccount,
        seed: ByteArray,
        uid: Long,
        did: String,
        platform: String,
        name: String
    ): JSONObject {
        requireOlm()
        // The record must be final before signing, because both signature strings are built from
        // its fields; the name is cut to 64 characters beforehand so verifiers rebuild the same
        // string.
        val keys = acc.identityKeys()
        val rec = JSONObject()
            .put("user_id", uid.toString())
            .put("device_id", did)
            .put("platform", platform)
            .put("name", name.take(64))
            .put("curve25519", keys["curve25519"])
            .put("", keys[""])
        // device_sig is added before account_sig, but neither signing string reads either
        // signature field, so the order of these two steps does not matter.
        rec.put("device_sig", acc.signMessage(deviceSelfSigningString(rec)))
        rec.put("account_sig", signWithIdentity(seed, deviceSigningString(rec)))
        return rec
    }

    fun generateOneTimeKeys(acc: OlmAccount, count: Int): JSONArray {
        requireOlm()
        // Generating keys changes the account, and only saveDevice persists it.
        acc.generateOneTimeKeys(count)
        val arr = JSONArray()
        val otks = acc.oneTimeKeys()["curve25519"] ?: emptyMap<String, String>()
        for ((k, v) in otks) {
            // Strips the "curve25519:" prefix from key ids when present.
            arr.put(JSONObject().put("key_id", k.removePrefix("curve25519:")).put("key", v))
        }
        // The keys are marked published right after being read, so the returned array is the
        // caller's only copy to upload.
        acc.markOneTimeKeysAsPublished()
        return arr
    }

    fun generateFallbackKey(acc: OlmAccount): JSONObject? {
        requireOlm()
        acc.generateFallbackKey()
        val fk = acc.fallbackKey()["curve25519"] ?: emptyMap<String, String>()
        // Returns null when the account reports no fallback key.
        val e = fk.entries.firstOrNull() ?: return null
        return JSONObject().put("key_id", e.key.removePrefix("curve25519:")).put("key", e.value)
    }

    // -------- device persistence --------

    fun saveDevice(acc: OlmAccount, did: String) {
        // A fresh pickle key is made on each save and stored beside the pickle inside the sealed
        // record, so the pickle is protected by the Keystore seal.
        val pk = random(32)
        val pickle = b64(pk)
        val data = acc.pickle(pk, StringBuffer())
        val keys = acc.identityKeys()
        setSecret("device", JSONObject()
            .put("pickle", b64(data)).put("pickleKey", pickle).put("deviceId", did)
            .put("curve25519", keys["curve25519"]).put("", keys[""]))
        setDeviceId(did)
        // Setting the account here is what makes isUnlocked return true.
        account = acc
    }

    fun loadDevice(): JSONObject? {
        requireOlm()
        // Returns null when no record is stored or it cannot be unsealed.
        val j = getSecret("device") ?: return null
        val acc = OlmAccount()
        acc.unpickle(unb64(j.getString("pickle")), unb64(j.getString("pickleKey")))
        val keys = acc.identityKeys()
        // The restored keys must equal those recorded at save time; any difference throws instead
        // of unlocking.
        if (keys["curve25519"] != j.optString("curve25519") || keys[""] != j.optString("")) {
            throw IllegalStateException("device_key_mismatch")
        }
        account = acc
        deviceId = j.getString("deviceId")
        // Rewrites the plain device id so it matches the sealed record.
        setDeviceId(deviceId)
        return j
    }

    fun saveIdentity(seed: ByteArray, pub: String) {
        identitySeed = seed; identityPub = pub
        // Keeps the in-memory fields and the sealed copy in step; loadIdentity restores both.
        setSecret("identity", JSONObject().put("seed", b64(seed)).put("", pub))
    }

    fun loadIdentity(): Pair<ByteArray, String>? {
        val j = getSecret("identity") ?: return null
        val seed = unb64(j.getString("seed")); val pub = j.getString("")
        identitySeed = seed; identityPub = pub
        return Pair(seed, pub)
    }

    // -------- pinned identities --------

    fun getTrustedIdentity(uid: Long): String? = prefs().getString("trust_$uid", null)
    fun pinIdentity(uid: Long, pub: String) { prefs().edit().putString("trust_$uid", pub).apply() }

    // -------- sessions (Olm) --------

    fun loadSession(peerDeviceId: String): OlmSession? {
        requireOlm()
        // Cache first, then the sealed record; a restored session is cached so later calls return
        // the same object.
        sessionCache[peerDeviceId]?.let { return it }
        val j = getSecret("" + peerDeviceId) ?: return null
        val s = OlmSession()
        s.unpickle(unb64(j.getString("pickle")), unb64(j.getString("pickleKey")))
        sessionCache[peerDeviceId] = s; return s
    }

    /**
     * Session state advances with every encrypt and decrypt, and only this call writes it back to
     * storage.
     */
    fun saveSession(peerDeviceId: String, session: OlmSession) {
        requireOlm()
        val pk = random(32)
        val pickle = b64(pk)
        val data = session.pickle(pk, StringBuffer())
        setSecret("" + peerDeviceId, JSONObject().put("pickle", b64(data)).put("pickleKey", pickle))
        sessionCache[peerDeviceId] = session
    }

    // -------- Olm encryption (1:1) --------

    fun createOutboundSession(peerCurve: String, otk: String): OlmSession {
        requireOlm()
        // Requires an unlocked account; the new session is not persisted until saveSession.
        val acc = account ?: throw IllegalStateException("e2ee_locked")
        val s = OlmSession(); s.initOutboundSession(acc, peerCurve, otk); return s
    }

    fun createInboundSession(senderCurve: String, preKeyBody: String): OlmSession {
        requireOlm()
        val acc = account ?: throw IllegalStateException("e2ee_locked")
        val s = OlmSession(); s.initInboundSessionFrom(acc, senderCurve, preKeyBody)
        // Removes the one-time key this pre-key message consumed; a failure is ignored, and the
        // account change persists only on the next saveDevice.
        try { acc.removeOneTimeKeys(s) } catch (_: Exception) {}
        return s
    }

    fun encryptOlm(session: OlmSession, plaintext: String): OlmMessage {
        requireOlm(); return session.encryptMessage(plaintext)
    }

    fun decryptOlm(session: OlmSession, type: Long, body: String): String {
        requireOlm()
        // The type must be the mType the sender's OlmMessage carried, because it selects how the
        // body is parsed.
        val m = OlmMessage(); m.mType = type; m.mCipherText = body
        return session.decryptMessage(m)
    }

    // -------- Megolm group sessions --------

    fun createOutboundGroup(chatId: Long, epoch: Int): JSONObject {
        requireOlm()
        val s = OlmOutboundGroupSession()
        val rec = JSONObject()
            .put("", s.sessionIdentifier()).put("key", s.sessionKey())
            .put("epoch", epoch).put("shared", JSONArray()).put("count", 0)
            .put("created", System.currentTimeMillis())
        // The live session object sits in the record only in memory; saveOutboundGroup copies the
        // persisted fields explicitly and leaves it out.
        rec.put("session", s)
        outboundCache[chatId] = rec; saveOutboundGroup(chatId, rec); return rec
    }

    fun getOutboundGroup(chatId: Long): JSONObject? {
        requireOlm()
        // A restored record becomes the cache entry after the live session is re-attached under
        // "session".
        outboundCache[chatId]?.let { return it }
        val j = getSecret("out:$chatId") ?: return null
        val s = OlmOutboundGroupSession()
        s.unpickle(unb64(j.getString("pickle")), unb64(j.getString("pickleKey")))
        j.put("session", s); outboundCache[chatId] = j
        return j
    }

    fun saveOutboundGroup(chatId: Long, rec: JSONObject) {
        requireOlm()
        // The record must carry a live session under "session", or this cast throws; fields other
        // than those copied below are not persisted.
        val s = rec.get("session") as OlmOutboundGroupSession
        val pk = random(32); val pickle = b64(pk)
        setSecret("out:$chatId", JSONObject()
            .put("", rec.getString("")).put("key", rec.getString("key"))
            .put("epoch", rec.getInt("epoch")).put("shared", rec.getJSONArray("shared"))
            .put("count", rec.getInt("count")).put("created", rec.getLong("created"))
            .put("pickle", b64(s.pickle(pk, StringBuffer()))).put("pickleKey", pickle))
        outboundCache[chatId] = rec
    }

    fun getInboundGroup(chatId: Long, sid: String): Pair<OlmInboundGroupSession, JSONObject>? {
        requireOlm()
        val key = "$chatId:$sid"
        inboundCache[key]?.let { return it }
        val j = getSecret("" + key) ?: return null
        // The session is rebuilt from the stored sessionKey through the constructor.
        val s = OlmInboundGroupSession(j.getString("sessionKey"))
        val entry = Pair(s, j)
        inboundCache[key] = entry; return entry
    }

    fun storeInboundGroup(chatId: Long, sid: String, sessionKey: String) {
        requireOlm()
        val s = OlmInboundGroupSession(sessionKey)
        // A new record starts with an empty "seen" list and "max" of -1 and replaces any earlier
        // record for the same chat and session id.
        val rec = JSONObject()
            .put("", sid).put("sessionKey", sessionKey).put("seen", JSONArray()).put("max", -1)
        val pk = random(32); val pickle = b64(pk)
        rec.put("pickle", b64(s.pickle(pk, StringBuffer()))).put("pickleKey", pickle)
        val key = "$chatId:$sid"
        setSecret("" + key, rec)
        inboundCache[key] = Pair(s, rec)
    }

    fun saveInboundGroup(chatId: Long, sid: String, rec: JSONObject) {
        requireOlm()
        // Does nothing unless the entry is already cached, since the live session comes from the
        // cache.
        val entry = inboundCache["$chatId:$sid"] ?: return
        val pk = random(32); val pickle = b64(pk)
        rec.put("pickle", b64(entry.first.pickle(pk, StringBuffer())))
            .put("pickleKey", pickle)
        setSecret("" + chatId + ":" + sid, rec)
    }

    fun encryptGroup(session: OlmOutboundGroupSession, plaintext: String): String {
        requireOlm(); return session.encryptMessage(plaintext)
    }

    fun decryptGroup(session: OlmInboundGroupSession, ciphertext: String): OlmInboundGroupSession.DecryptMessageResult {
        requireOlm(); return session.decryptMessage(ciphertext)
    }

    // -------- file envelope (AES-GCM chunks) --------

    fun encryptFile(bytes: ByteArray): JSONObject {
        // Each file gets its own random 32-byte key and 8-byte nonce prefix; both go out in the
        // result and are needed for decryptFile.
        val fk = random(32); val prefix = random(8)
        // At least one chunk, so an empty file still yields one 16-byte chunk consisting of the
        // tag alone.
        val total = max(1, (bytes.size + CHUNK - 1) / CHUNK)
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf()); out.write(prefix); out.write(encodeU32(total))
        for (idx in 0 until total) {
            val start = idx * CHUNK
            val end = min(start + CHUNK, bytes.size)
            val chunk = bytes.copyOfRange(start, end)
            // The 12-byte GCM nonce is the prefix followed by the big-endian chunk index, so no
            // two chunks of one file share a nonce.
            val iv = prefix + encodeU32(idx)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(fk, "AES"), GCMParameterSpec(128, iv))
            // The AAD binds each chunk to its index and the total, so reordered, dropped or extra
            // chunks fail authentication.
            cipher.updateAAD("$idx|$total".toByteArray())
            val enc = cipher.doFinal(chunk)
            // Each chunk is length-prefixed; its length is the plaintext length plus the 16-byte
            // tag.
            out.write(encodeU32(enc.size)); out.write(enc)
        }
        // The hash covers the plaintext and is returned as unpadded base64, the form decryptFile
        // compares against.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return JSONObject()
            .put("bytes", out.toByteArray())
            .put("key", b64np(fk)).put("nonce", b64np(prefix))
            .put("size", bytes.size).put("sha256", b64np(digest))
    }

    /**
     * Expects a "C2F1" tag in bytes 0-3, a chunk count at offset 12 and length-prefixed chunks
     * from offset 16. A negative expectedSize or a blank expectedSha skips that check.
     */
    fun decryptFile(blob: ByteArray, keyB64: String, prefixB64: String, expectedSize: Int, expectedSha: String?): ByteArray {
        val fk = unb64(keyB64); val prefix = unb64(prefixB64)
        require(fk.size == 32 && prefix.size == 8) { "invalid_file_key" }
        if (blob.size < 16 || blob[0] != 'C'.code.toByte() || blob[1] != '2'.code.toByte() ||
            blob[2] != 'F'.code.toByte() || blob[3] != '1'.code.toByte()) {
            throw IllegalArgumentException("invalid_file_format")
        }
        val total = readU32(blob, 12)
        // Bounds the loop count read from the header before anything is allocated.
        require(total in 1..1_048_576) { "invalid_file_chunks" }
        val out = ByteArrayOutputStream()
        var off = 16
        for (idx in 0 until total) {
            require(off + 4 <= blob.size) { "truncated_file" }
            val len = readU32(blob, off); off += 4
            // A length below 16 cannot hold a GCM tag; a length past the blob end means the data
            // is truncated.
            require(len >= 16 && off + len <= blob.size) { "truncated_file" }
            val chunk = blob.copyOfRange(off, off + len); off += len
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(fk, "AES"), GCMParameterSpec(128, prefix + encodeU32(idx)))
            cipher.updateAAD("$idx|$total".toByteArray())
            out.write(cipher.doFinal(chunk))
        }
        // Bytes left after the declared chunks are rejected.
        require(off == blob.size) { "trailing_file_data" }
        val plain = out.toByteArray()
        if (expectedSize >= 0) require(plain.size == expectedSize) { "file_size_mismatch" }
        if (!expectedSha.isNullOrBlank()) {
            require(b64np(MessageDigest.getInstance("SHA-256").digest(plain)) == expectedSha) { "file_hash_mismatch" }
        }
        return plain
    }

    /**
     * Big-endian, so 1 encodes as 00 00 00 01.
     */
    private fun encodeU32(n: Int): ByteArray = byteArrayOf(
        (n ushr 24).toByte(),
        (n ushr 16).toByte(),
        (n ushr 8).toByte(),
        n.toByte()
    )

    private fun readU32(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 255) shl 24) or
            ((b[off + 1].toInt() and 255) shl 16) or
            ((b[off + 2].toInt() and 255) shl 8) or
            (b[off + 3].toInt() and 255)

    // -------- OLM_PK (per-device key pair) --------

    fun ensurePkKeyPair(): String {
        requireOlm()
        // Returns the stored public key when one exists, so the key pair is generated only once
        // per user and device.
        getSecret("")?.optString("")?.takeIf { it.isNotBlank() }?.let { return it }
        val dec = OlmPkDecryption()
        val (pub, priv) = try {
            Pair(dec.generateKey(), dec.privateKey())
        } finally {
            // Releases the native object even when generation throws; errors from the release
            // itself are ignored.
            try { dec.releaseDecryption() } catch (_: Exception) {}
        }
        // The private key is stored base64-encoded inside the sealed record; loadPkPrivateKey
        // returns that string and pkDecrypt decodes it.
        setSecret("", JSONObject().put("", pub).put("priv", b64(priv)))
        return pub
    }

    fun loadPkPublicKey(): String? = getSecret("")?.optString("")?.takeIf { it.isNotBlank() }
    fun loadPkPrivateKey(): String? = getSecret("")?.optString("priv")?.takeIf { it.isNotBlank() }

    /**
     * The last three arguments are the three values pkEncrypt returns, in the same order.
     */
    fun pkDecrypt(privB64: String, ephemeral: String, mac: String, ciphertext: String): String {
        requireOlm()
        val dec = OlmPkDecryption()
        return try {
            dec.setPrivateKey(unb64(privB64))
            val msg = OlmPkMessage()
            msg.mEphemeralKey = ephemeral; msg.mMac = mac; msg.mCipherText = ciphertext
            dec.decrypt(msg)
        } finally {
            try { dec.releaseDecryption() } catch (_: Exception) {}
        }
    }

    fun pkEncrypt(recipientPub: String, plaintext: String): Triple<String, String, String> {
        requireOlm()
        val enc = OlmPkEncryption()
        return try {
            enc.setRecipientKey(recipientPub)
            val msg = enc.encrypt(plaintext)
            // Returns the ephemeral key, the MAC and the ciphertext, the order pkDecrypt takes
            // them in.
            Triple(msg.mEphemeralKey, msg.mMac, msg.mCipherText)
        } finally {
            try { enc.releaseEncryption() } catch (_: Exception) {}
        }
    }
}
