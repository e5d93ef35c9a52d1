/*
 * Wraps one WebRTC peer connection for an audio call, optionally with camera video, and reports
 * events through nullable callback properties that the caller sets. The caller sets the callbacks,
 * then calls buildPeerConnection, which creates the factory once and attaches the local microphone
 * and camera. The calling side then uses sendOffer, and the receiving side feeds the incoming
 * offer to handleDescription. Session descriptions travel as JSON strings with "type" and "sdp"
 * that are passed to onSend, and remote ICE candidates come in through handleCandidate, which
 * buffers them until a remote description exists. Remote tracks from any observer path land in
 * remoteVideoTrack and remoteAudioTrack, where attachVideo hooks renderers to them, and dispose
 * releases everything once and drops the callbacks.
 */
package ir.ixtanex.android.ui.screens.call

import android.content.Context
import android.util.Log
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * video is fixed at construction: it decides whether a camera is opened, whether offers ask to
 * receive video, and the starting value of camOn.
 */
class CallEngine(context: Context, val video: Boolean) {

    private val ctx: Context = context

    var onIce: ((IceCandidate) -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    /**
     * Receives short tags only: "connection", "camera", "offer", "answer" or "sdp".
     */
    var onError: ((String) -> Unit)? = null
    var onRemoteTrack: ((VideoTrack) -> Unit)? = null
    var onLocalVideoTrack: ((VideoTrack) -> Unit)? = null

    private var factory: PeerConnectionFactory? = null
    /**
     * Null until buildPeerConnection runs and again after dispose; most methods return silently
     * while it is null.
     */
    var pc: PeerConnection? = null

    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * camOn and micOn only record the last toggle value; they are not read back from the tracks.
     */
    var camOn = video
    var micOn = true

    private var eglBase: EglBase? = null

    private var capturer: VideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    var localVideoTrack: VideoTrack? = null
    var remoteVideoTrack: VideoTrack? = null
    var remoteAudioTrack: AudioTrack? = null

    /**
     * Makes a repeated dispose return early.
     */
    @Volatile
    private var disposed = false

    // Candidates that arrive before the remote description is set are held here until it is.
    private val pendingCandidates = mutableListOf<IceCandidate>()

    /**
     * Calling setup again does nothing while a factory exists; the library requires initialize
     * before the builder is used.
     */
    fun setup() {
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions()
        )
        val egl = EglBase.create()
        eglBase = egl
        // Video is encoded and decoded by these factories, on the shared EGL context.
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /**
     * Calls setup itself, so callers need not; if createPeerConnection yields null,
     * attachLocalMedia returns early and no media is added.
     */
    fun buildPeerConnection(iceServers: List<PeerConnection.IceServer>) {
        setup()
        val f = factory ?: return
        val observer = object : PeerConnection.Observer {
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                Log.d("IxtanexCallEngine", "onIceConnectionChange $s")
                // Both ICE state and peer connection state can report success, so a listener may
                // see onConnected several times for one call (for example ICE CONNECTED, then
                // COMPLETED, then peer CONNECTED).
                when (s) {
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> onConnected?.invoke()
                    PeerConnection.IceConnectionState.FAILED -> onError?.invoke("connection")
                    else -> {}
                }
            }
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                Log.d("IxtanexCallEngine", "onConnectionChange $newState")
                when (newState) {
                    PeerConnection.PeerConnectionState.CONNECTED -> onConnected?.invoke()
                    PeerConnection.PeerConnectionState.FAILED -> onError?.invoke("connection")
                    else -> {}
                }
            }
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidate(c: IceCandidate) { onIce?.invoke(c) }
            override fun onIceCandidatesRemoved(cs: Array<out IceCandidate>) {}
            // The same remote video can also arrive through onAddTrack and onTrack, so
            // onRemoteTrack may fire more than once for one track.
            override fun onAddStream(s: MediaStream) {
                s.audioTracks.firstOrNull()?.let { remoteAudioTrack = it }
                s.videoTracks.firstOrNull()?.let { remoteVideoTrack = it; onRemoteTrack?.invoke(it) }
            }
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(dc: DataChannel) {}
            override fun onRenegotiationNeeded() {}

            // The receiver's own track is stored first, then each stream's first tracks; the last
            // assignment wins.
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track()
                if (track is VideoTrack) {
                    remoteVideoTrack = track
                    onRemoteTrack?.invoke(track)
                }
                if (track is AudioTrack) {
                    remoteAudioTrack = track
                }
                streams?.forEach { s ->
                    s.videoTracks.firstOrNull()?.let {
                        remoteVideoTrack = it
                        onRemoteTrack?.invoke(it)
                    }
                    s.audioTracks.firstOrNull()?.let { remoteAudioTrack = it }
                }
            }

            override fun onTrack(transceiver: RtpTransceiver?) {
                val track = transceiver?.receiver?.track() ?: return
                if (track is VideoTrack) {
                    remoteVideoTrack = track
                    onRemoteTrack?.invoke(track)
                }
                if (track is AudioTrack) {
                    remoteAudioTrack = track
                }
            }
        }
        // Default constraints; only the ICE server list shapes the connection here.
        pc = f.createPeerConnection(iceServers, MediaConstraints(), observer)
        attachLocalMedia()
    }

    private fun attachLocalMedia() {
        val f = factory ?: return
        val peer = pc ?: return

        // Audio is sent on every call, whether or not video is on, as track "audio0" with no
        // stream ids.
        audioSource = f.createAudioSource(MediaConstraints())
        localAudioTrack = f.createAudioTrack("audio0", audioSource)
        localAudioTrack?.setEnabled(true)
        peer.addTrack(localAudioTrack!!, listOf())

        if (video) {
            try {
                val enumerator = Camera2Enumerator(ctx)
                // Prefers a front-facing camera and falls back to the first one listed; with no
                // camera at all, the call continues as audio only and no error is reported.
                val deviceName = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                    ?: enumerator.deviceNames.firstOrNull()
                if (deviceName != null) {
                    capturer = enumerator.createCapturer(deviceName, null)
                    videoSource = f.createVideoSource(capturer!!.isScreencast)
                    surfaceHelper = SurfaceTextureHelper.create("ixtanexCapture", eglBase?.eglBaseContext)
                    capturer!!.initialize(surfaceHelper, ctx, videoSource!!.capturerObserver)
                    // Capture starts before the track exists; 640x480 at 30 fps is the requested
                    // format, and toggleCam restarts with the same values.
                    capturer!!.startCapture(640, 480, 30)
                    localVideoTrack = f.createVideoTrack("video0", videoSource)
                    localVideoTrack?.let { vt ->
                        onLocalVideoTrack?.invoke(vt)
                        peer.addTrack(vt, listOf())
                    }
                }
            } catch (e: Exception) {
                // Any failure during camera setup reports "camera" but keeps the audio already
                // attached; objects created before the failure stay in their fields and are
                // released by dispose.
                onError?.invoke("camera")
            }
        }
    }

    /**
     * Audio is always requested from the remote side, and video only when video is true; offers
     * and answers use the same constraints.
     */
    private fun constraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("offerToReceiveAudio", "true"))
        if (video) mandatory.add(MediaConstraints.KeyValuePair("offerToReceiveVideo", "true"))
    }

    /**
     * Flow: createOffer, then onSetAndSend sets it as the local description, then onSend receives
     * the JSON payload. Creation failures report "offer".
     */
    fun sendOffer(onSend: (String) -> Unit) {
        val peer = pc ?: return
        peer.createOffer(object : SdpObserver {
            override fun onCreateSuccess(desc: SessionDescription) { onSetAndSend(desc, onSend) }
            override fun onCreateFailure(s: String) { onError?.invoke("offer") }
            override fun onSetSuccess() {}
            override fun onSetFailure(s: String) { onError?.invoke("sdp") }
        }, constraints())
    }

    /**
     * Shared by the offer and answer paths. It sends peer.localDescription after the set succeeds
     * rather than desc, e.g. {"type":"offer","sdp":"v=0..."}.
     */
    private fun onSetAndSend(desc: SessionDescription, onSend: (String) -> Unit) {
        val peer = pc ?: return
        peer.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() {
                peer.localDescription?.let { onSend(sdpPayload(it)) }
            }
            override fun onSetFailure(s: String) { onError?.invoke("sdp") }
            override fun onCreateSuccess(d: SessionDescription) {}
            override fun onCreateFailure(s: String) {}
        }, desc)
    }

    // This and handleCandidate hold the engine's lock, so a candidate buffered while the remote
    // description is being applied is still flushed.
    @Synchronized
    private fun flushPendingCandidates() {
        val peer = pc ?: return
        // Until a remote description exists, candidates stay buffered; handleDescription calls
        // this again once one is set.
        if (peer.remoteDescription == null) return
        // The list is copied and cleared first, so a candidate that fails is logged and dropped,
        // not retried.
        val copy = pendingCandidates.toList()
        pendingCandidates.clear()
        copy.forEach { c ->
            try {
                peer.addIceCandidate(c)
            } catch (e: Exception) {
                Log.w("IxtanexCallEngine", "flush addIceCandidate failed", e)
            }
        }
    }

    fun handleDescription(payload: String, onSend: (String) -> Unit) {
        val peer = pc ?: return
        // Unparseable JSON is ignored without any error callback.
        val json = try { JSONObject(payload) } catch (e: Exception) { return }
        // Any type other than "offer" is treated as an answer, so "pranswer" or a missing type
        // becomes ANSWER.
        val type = if (json.optString("type") == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
        val sdp = json.optString("sdp")
        if (sdp.isBlank()) {
            Log.w("IxtanexCallEngine", "handleDescription empty sdp")
            return
        }
        val desc = SessionDescription(type, sdp)
        peer.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                Log.d("IxtanexCallEngine", "setRemoteDescription success type=$type")
                // Flushing comes before answering, so buffered candidates are applied once the new
                // remote description is in place.
                flushPendingCandidates()
                // Only a remote offer triggers an answer, which goes out through onSetAndSend and
                // onSend like an offer does.
                if (type == SessionDescription.Type.OFFER) {
                    peer.createAnswer(object : SdpObserver {
                        override fun onCreateSuccess(d: SessionDescription) { onSetAndSend(d, onSend) }
                        override fun onCreateFailure(s: String) {
                            onError?.invoke("answer")
                            Log.e("IxtanexCallEngine", "createAnswer failed $s")
                        }
                        override fun onSetSuccess() {}
                        override fun onSetFailure(s: String) { onError?.invoke("sdp") }
                    }, constraints())
                }
            }
            override fun onSetFailure(s: String) {
                onError?.invoke("sdp")
                Log.e("IxtanexCallEngine", "setRemoteDescription failed $s")
            }
            override fun onCreateSuccess(d: SessionDescription) {}
            override fun onCreateFailure(s: String) {}
        }, desc)
    }

    @Synchronized
    fun handleCandidate(payload: String) {
        // Expects keys candidate, sdpMid and sdpMLineIndex; a missing index becomes 0, and a
        // missing sdpMid becomes the empty string that optString returns.
        val json = try { JSONObject(payload) } catch (e: Exception) { return }
        val sdp = json.optString("candidate")
        // A blank candidate string is ignored rather than buffered.
        if (sdp.isBlank()) return
        val cand = IceCandidate(json.optString("sdpMid"), json.optInt("sdpMLineIndex", 0), sdp)
        val peer = pc
        // Candidates are also buffered while pc is still null, so they can arrive before
        // buildPeerConnection; the list empties only on a flush or on dispose.
        if (peer == null || peer.remoteDescription == null) {
            Log.d("IxtanexCallEngine", "buffer candidate before pc/remoteDescription pcNull=${peer == null}")
            pendingCandidates.add(cand)
            return
        }
        try {
            peer.addIceCandidate(cand)
        } catch (e: Exception) {
            Log.w("IxtanexCallEngine", "addIceCandidate failed", e)
        }
    }

    /**
     * Only enables or disables the track, which stays attached to the peer, so no renegotiation
     * happens.
     */
    fun toggleMic(on: Boolean) {
        micOn = on
        localAudioTrack?.setEnabled(on)
    }

    fun toggleCam(on: Boolean) {
        camOn = on
        // Turning the camera off also stops capture; turning it on restarts capture and ignores
        // any error from doing so. Without a camera, only the flag and the track state change.
        if (on) {
            try {
                capturer?.startCapture(640, 480, 30)
            } catch (e: Exception) {
            }
        } else {
            capturer?.stopCapture()
        }
        localVideoTrack?.setEnabled(on)
    }

    /**
     * Renderers should be initialized with this context so they share it with the video codecs; it
     * is null before setup.
     */
    fun eglContext() = eglBase?.eglBaseContext

    /**
     * Does nothing if the chosen track does not exist yet, so remote renderers must attach again
     * after onRemoteTrack fires.
     */
    fun attachVideo(renderer: VideoSink, isLocal: Boolean) {
        val track = if (isLocal) localVideoTrack else remoteVideoTrack
        track?.addSink(renderer)
    }

    /**
     * Capture stops before the capturer is disposed, sources go before the peer connection, and
     * the connection is closed before it is disposed; the factory goes last. Each step is wrapped
     * so that one failure does not skip the rest.
     */
    fun dispose() {
        if (disposed) return
        disposed = true

        try { localVideoTrack?.removeSink(null) } catch (e: Exception) {}
        try { remoteVideoTrack?.removeSink(null) } catch (e: Exception) {}

        try {
            capturer?.stopCapture()
        } catch (e: Exception) {
            Log.w("IxtanexCallEngine", "stopCapture", e)
        }
        try { capturer?.dispose() } catch (e: Exception) {}
        try { surfaceHelper?.dispose() } catch (e: Exception) {}
        try { videoSource?.dispose() } catch (e: Exception) {}
        try { audioSource?.dispose() } catch (e: Exception) {}
        try { localAudioTrack?.dispose() } catch (e: Exception) {}

        try { pc?.close() } catch (e: Exception) {}
        try { pc?.dispose() } catch (e: Exception) {}
        try { eglBase?.release() } catch (e: Exception) {}
        try { factory?.dispose() } catch (e: Exception) {}

        // Clearing the fields makes later calls return early through their pc and factory null
        // checks.
        pc = null
        factory = null
        capturer = null
        surfaceHelper = null
        videoSource = null
        audioSource = null
        localAudioTrack = null
        localVideoTrack = null
        remoteVideoTrack = null
        remoteAudioTrack = null

        // Callbacks are cleared so that observer events arriving after dispose reach nobody.
        onIce = null
        onConnected = null
        onError = null
        onRemoteTrack = null
        onLocalVideoTrack = null
        pendingCandidates.clear()
    }

    /**
     * canonicalForm gives "offer" or "answer", the same strings that handleDescription reads back.
     */
    private fun sdpPayload(d: SessionDescription): String =
        JSONObject().put("type", d.type.canonicalForm()).put("sdp", d.description).toString()
}
