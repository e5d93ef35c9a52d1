// STAND-IN for the native olm library's Java bindings (package org.gallarel.olm), which can't be
// had here: only the classes and members E2eeManager and IxtanexRepository call. The app never
// reaches them (E2eeManager.ensureOlmLoaded() fails first), so every call throws.
package org.gallarel.olm

private fun unavailable(): Nothing = throw IllegalStateException("olm_native_unavailable")

class OlmAccount {
    fun identityKeys(): Map<String, String> = unavailable()
    fun signMessage(message: String): String = unavailable()
    fun generateOneTimeKeys(count: Int): Unit = unavailable()
    fun oneTimeKeys(): Map<String, Map<String, String>> = unavailable()
    fun markOneTimeKeysAsPublished(): Unit = unavailable()
    fun generateFallbackKey(): Unit = unavailable()
    fun fallbackKey(): Map<String, Map<String, String>> = unavailable()
    fun removeOneTimeKeys(session: OlmSession): Unit = unavailable()
    fun pickle(key: ByteArray, error: StringBuffer): ByteArray = unavailable()
    fun unpickle(pickled: ByteArray, key: ByteArray): Unit = unavailable()
}

class OlmMessage {
    var mType: Long = 0
    var mCipherText: String = ""
}

class OlmSession {
    fun initOutboundSession(account: OlmAccount, theirIdentityKey: String, theirOneTimeKey: String): Unit = unavailable()
    fun initInboundSessionFrom(account: OlmAccount, theirIdentityKey: String, preKeyMessage: String): Unit = unavailable()
    fun encryptMessage(message: String): OlmMessage = unavailable()
    fun decryptMessage(message: OlmMessage): String = unavailable()
    fun pickle(key: ByteArray, error: StringBuffer): ByteArray = unavailable()
    fun unpickle(pickled: ByteArray, key: ByteArray): Unit = unavailable()
}

class OlmOutboundGroupSession {
    fun sessionIdentifier(): String = unavailable()
    fun sessionKey(): String = unavailable()
    fun messageIndex(): Int = unavailable()
    fun encryptMessage(message: String): String = unavailable()
    fun pickle(key: ByteArray, error: StringBuffer): ByteArray = unavailable()
    fun unpickle(pickled: ByteArray, key: ByteArray): Unit = unavailable()
}

class OlmInboundGroupSession(sessionKey: String) {
    class DecryptMessageResult {
        var mDecryptedMessage: String = ""
        var mIndex: Long = 0
    }
    fun decryptMessage(message: String): DecryptMessageResult = unavailable()
    fun pickle(key: ByteArray, error: StringBuffer): ByteArray = unavailable()
}

class OlmPkSigning {
    companion object {
        @JvmStatic fun generateSeed(): ByteArray = unavailable()
    }
    fun initWithSeed(seed: ByteArray): String = unavailable()
    fun sign(message: String): String = unavailable()
    fun releaseSigning(): Unit = unavailable()
}

class OlmUtility {
    fun verifyEd25519Signature(signature: String, key: String, message: String): Unit = unavailable()
    fun releaseUtility(): Unit = unavailable()
}

class OlmPkMessage {
    var mEphemeralKey: String = ""
    var mMac: String = ""
    var mCipherText: String = ""
}

class OlmPkDecryption {
    fun generateKey(): String = unavailable()
    fun privateKey(): ByteArray = unavailable()
    fun setPrivateKey(key: ByteArray): Unit = unavailable()
    fun decrypt(message: OlmPkMessage): String = unavailable()
    fun releaseDecryption(): Unit = unavailable()
}

class OlmPkEncryption {
    fun setRecipientKey(key: String): Unit = unavailable()
    fun encrypt(plaintext: String): OlmPkMessage = unavailable()
    fun releaseEncryption(): Unit = unavailable()
}
