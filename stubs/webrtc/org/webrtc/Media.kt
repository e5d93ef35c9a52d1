// STAND-IN for the WebRTC library's media side (package org.webrtc), which is native code for Android
// devices and can't load on this JVM: only the classes and members CallEngine and the call screen
// call. The factory makes peer connections (PeerConnection.kt), sources and tracks that can be
// enabled and disabled; the one camera is a capturer that delivers no frames; EGL contexts and the
// video encoder and decoder factories are plain handles and the renderer view draws nothing.
package org.webrtc

import android.content.Context
import android.view.View

class PeerConnectionFactory private constructor() {

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(
        iceServers: List<PeerConnection.IceServer>,
        constraints: MediaConstraints,
        observer: PeerConnection.Observer,
    ): PeerConnection? = PeerConnection(iceServers, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    fun dispose() {}

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

interface VideoEncoderFactory
interface VideoDecoderFactory
class DefaultVideoEncoderFactory(sharedContext: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory
class DefaultVideoDecoderFactory(sharedContext: EglBase.Context?) : VideoDecoderFactory

open class MediaStreamTrack(private val id: String) {
    private var enabled = true

    fun id() = id
    fun enabled() = enabled
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
    fun dispose() {}
}

class AudioTrack(id: String) : MediaStreamTrack(id)

class VideoTrack(id: String) : MediaStreamTrack(id) {
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks += sink
    }
    fun removeSink(sink: VideoSink?) {
        sinks -= sink ?: return
    }
}

interface VideoSink

interface CapturerObserver

class AudioSource {
    fun dispose() {}
}

class VideoSource {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() {}
}

class EglBase private constructor() {
    val eglBaseContext = Context()
    fun release() {}

    class Context

    companion object {
        @JvmStatic fun create() = EglBase()
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    val isScreencast: Boolean
    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
}

// One front camera, whose capturer delivers no frames.
class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> = arrayOf("front")

    fun isFrontFacing(deviceName: String) = deviceName == "front"

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            override val isScreencast = false
            override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) {}
            override fun startCapture(width: Int, height: Int, framerate: Int) {}
            override fun stopCapture() {}
            override fun dispose() {}
        }
}

object RendererCommon {
    interface RendererEvents
}

// Takes video frames' place on screen; draws nothing.
class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun release() {}
}
