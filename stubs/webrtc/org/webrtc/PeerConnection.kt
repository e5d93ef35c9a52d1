// STAND-IN for the WebRTC library (package org.webrtc), which is native code for Android devices and
// can't load on this JVM: only the classes and members CallEngine and the call screen call. The peer
// connection writes an offer/answer SDP text, takes the remote one, reports one host ICE candidate
// per media section and, once both descriptions are set, the connected state and the remote tracks.
// No media flows: there is no network transport, camera or renderer here (see Media.kt).
package org.webrtc

import kotlin.random.Random

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, ANSWER;

        fun canonicalForm(): String = name.lowercase()
    }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    @JvmField val mandatory: MutableList<KeyValuePair> = mutableListOf()

    class KeyValuePair(val key: String, val value: String)
}

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class DataChannel

class MediaStream(val id: String) {
    @JvmField val audioTracks: MutableList<AudioTrack> = mutableListOf()
    @JvmField val videoTracks: MutableList<VideoTrack> = mutableListOf()
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver(val receiver: RtpReceiver)

class PeerConnection internal constructor(val iceServers: List<IceServer>, private val observer: Observer) {

    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }
    enum class IceGatheringState { GATHERING, COMPLETE }
    enum class IceConnectionState { CONNECTED, COMPLETED, FAILED }
    enum class PeerConnectionState { CONNECTED, FAILED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(url: String) = Builder(listOf(url))
        }
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState?) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
        fun onTrack(transceiver: RtpTransceiver?) {}
    }

    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set

    private val localTracks = mutableListOf<MediaStreamTrack>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private var connected = false
    private var closed = false

    /**
     * The library's addTrack returns an RtpSender and links the track to the given stream ids, but
     * this stub returns nothing and ignores streamIds.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        localTracks += track
    }

    /**
     * The library calls the SdpObserver later, on its own signaling thread. This stub instead
     * calls onCreateSuccess or onCreateFailure before createOffer returns, and the same holds for
     * createAnswer and both set calls.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (closed) return observer.onCreateFailure("closed")
        val kinds = mutableListOf("audio")
        if (localTracks.any { it is VideoTrack } || constraints.wants("offerToReceiveVideo")) kinds += "video"
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(kinds)))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val offer = remoteDescription
        if (closed || offer?.type != SessionDescription.Type.OFFER) return observer.onCreateFailure("no remote offer")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(mediaKinds(offer.description))))
    }

    /**
     * This stub checks only for a leading "v=0", whereas the library parses the whole SDP and
     * rejects malformed text.
     */
    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) {
        if (closed || !desc.description.startsWith("v=0")) return observer.onSetFailure("invalid local description")
        localDescription = desc
        observer.onSetSuccess()
        this.observer.onSignalingChange(if (desc.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        // Local candidate gathering: one host candidate per media section.
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        mediaKinds(desc.description).forEachIndexed { i, _ ->
            val port = Random.nextInt(20000, 60000)
            this.observer.onIceCandidate(IceCandidate("$i", i, "candidate:${i + 1} 1 udp 2122260223 127.0.0.1 $port typ host"))
        }
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectIfReady()
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) {
        if (closed || !desc.description.startsWith("v=0")) return observer.onSetFailure("invalid remote description")
        remoteDescription = desc
        observer.onSetSuccess()
        this.observer.onSignalingChange(if (desc.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
        connectIfReady()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remoteDescription == null) return false
        remoteCandidates += candidate
        return true
    }

    fun close() {
        closed = true
    }

    fun dispose() {
        close()
        localTracks.clear()
        remoteCandidates.clear()
    }

    // Both descriptions set: the connection counts as up, and the remote side's media sections
    // arrive as remote tracks.
    private fun connectIfReady() {
        // On the answering side, the library reports remote tracks as soon as the remote offer is
        // set. This stub waits until the local answer is set as well.
        val remote = remoteDescription ?: return
        if (connected || localDescription == null) return
        connected = true
        val stream = MediaStream("remote")
        mediaKinds(remote.description, sendingOnly = true).forEach { kind ->
            val track = if (kind == "video") VideoTrack("remote-video").also { stream.videoTracks += it }
            else AudioTrack("remote-audio").also { stream.audioTracks += it }
            val receiver = RtpReceiver(track)
            observer.onAddTrack(receiver, arrayOf(stream))
            observer.onTrack(RtpTransceiver(receiver))
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun MediaConstraints.wants(key: String) = mandatory.any { it.key == key && it.value == "true" }

    // The media sections' kinds in order; with sendingOnly, those whose side sends (sendrecv).
    private fun mediaKinds(sdp: String, sendingOnly: Boolean = false): List<String> =
        sdp.split("\nm=").drop(1).filter { !sendingOnly || "a=sendrecv" in it }.map { it.substringBefore(' ') }

    private fun sdp(kinds: List<String>): String = buildString {
        append("v=0\r\no=- $sessionId 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        kinds.forEachIndexed { i, kind ->
            val sending = localTracks.any { if (kind == "video") it is VideoTrack else it is AudioTrack }
            val codec = if (kind == "video") "96 VP8/90000" else "111 opus/48000/2"
            append("m=$kind 9 UDP/TLS/RTP/SAVPF ${codec.substringBefore(' ')}\r\n")
            append("c=IN IP4 0.0.0.0\r\na=mid:$i\r\na=${if (sending) "sendrecv" else "recvonly"}\r\n")
            append("a=rtpmap:$codec\r\n")
        }
    }
}
