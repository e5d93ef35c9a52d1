/*
 * Encrypts and decrypts strings with AES-256 in CBC mode, using keys made by hashing passphrases
 * with SHA-256. encryptKeys and decryptKeys give deterministic Base64 output, while the layer
 * helpers put a random IV in front of each result. multilayerEncrypt wraps the UTF-8 text in one
 * layer per KEYS_ARRAY entry, then in an outer layer keyed by encryptKeys(userKey, groupKey).
 * multilayerDecrypt removes the layers in reverse order.
 */
package ir.ixtanex.android.data.crypto

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

object CryptoManager {
    private val secureRandom = SecureRandom()

    /**
     * Inner layer keys are applied in list order on encrypt and in reverse order on decrypt, so
     * both sides must use the same list.
     */
    private val KEYS_ARRAY: List<String> by lazy {
        emptyList()
    }

    private fun sha256(s: String): ByteArray {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        return md.digest(s.toByteArray(Charsets.UTF_8))
    }

    /**
     * The IV is the first 16 bytes of the same SHA-256 digest whose full 32 bytes form the AES
     * key.
     */
    private fun ivFromKey(key: String): ByteArray = sha256(key).copyOf(16)

    // Deterministic: the IV is derived from the key, so equal inputs give equal output
    fun encryptKeys(data: String, key: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKey = SecretKeySpec(sha256(key).copyOf(32), "AES")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(ivFromKey(key)))
        return Base64.encodeToString(cipher.doFinal(data.toByteArray()), Base64.NO_WRAP)
    }

    fun decryptKeys(encB64: String, key: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKey = SecretKeySpec(sha256(key).copyOf(32), "AES")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(ivFromKey(key)))
        return String(cipher.doFinal(Base64.decode(encB64, Base64.DEFAULT)))
    }

    // Output layout: 16-byte IV followed by the ciphertext
    private fun encryptLayer(data: ByteArray, key: String): ByteArray {
        val iv = ByteArray(16)
        secureRandom.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKey = SecretKeySpec(sha256(key).copyOf(32), "AES")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
        return iv + cipher.doFinal(data)
    }

    private fun decryptLayer(data: ByteArray, key: String): ByteArray {
        // Input shorter than 16 bytes makes copyOfRange throw, and a wrong key usually fails in
        // doFinal.
        val iv = data.copyOf(16)
        val encrypted = data.copyOfRange(16, data.size)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKey = SecretKeySpec(sha256(key).copyOf(32), "AES")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv))
        return cipher.doFinal(encrypted)
    }

    fun multilayerEncrypt(plain: String, userKey: String, groupKey: String): String {
        var data: ByteArray = plain.toByteArray(Charsets.UTF_8)
        for (k in KEYS_ARRAY) data = encryptLayer(data, k)
        // This only works because encryptKeys is deterministic, so decryption recomputes the same
        // Base64 key. With no inner keys, 5 bytes of text pad to 16, and adding the 16-byte IV
        // gives 32 bytes, which is 44 Base64 characters.
        data = encryptLayer(data, encryptKeys(userKey, groupKey))
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    fun multilayerDecrypt(b64: String, userKey: String, groupKey: String): String {
        var data: ByteArray = Base64.decode(b64, Base64.DEFAULT)
        data = decryptLayer(data, encryptKeys(userKey, groupKey))
        for (i in KEYS_ARRAY.size - 1 downTo 0) data = decryptLayer(data, KEYS_ARRAY[i])
        return String(data, Charsets.UTF_8)
    }
}
