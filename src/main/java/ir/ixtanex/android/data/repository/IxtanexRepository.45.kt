package ir.ixtanex.android.data.repository

import org.json.JSONArray

class IxtanexRepository {

    /**
     * isService has a default but comes before the required devices list, so callers that omit it
     * must pass devices by name.
     */
    data class E2eeMember(
        val userId: Long,
        val username: String,
        val identityPub: String?,
        val isBot: Boolean,
        val isService: Boolean = false,
        val devices: List<E2eeDevice>,
    )

    // Decrypted end-to-end message content; which fields are set depends on [kind].
    data class E2eePayload(
        val kind: String,
        val text: String? = null,
        val items: JSONArray? = null,
        val fileId: String? = null,
        val fileKey: String? = null,
        val fileNonce: String? = null,
        val fileSize: Int = 0,
        val fileSha: String? = null,
        val mime: String? = null,
        val name: String? = null,
        val duration: Int = 0,
        val waveform: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val replyTo: Long = 0L,
        val caption: String = "",
        val title: String? = null,
        val closed: Boolean = false,
        val seq: Int = 0,
    )

    sealed class E2eeState {
        /**
         * Error and Locked are plain classes rather than data classes, so two states with the same
         * message are never equal; compare states by type, not with ==.
         */
        class Error(val message: String) : E2eeState()

        class Locked(val message: String) : E2eeState()

        object NotInitialized : E2eeState()

        object Ready : E2eeState()
    }

    private data class OwnBadge(
        val name: String?,
        val color: String?,
        val photo: String?,
        val display: String?,
        val icon: String? = null,
    )
}
