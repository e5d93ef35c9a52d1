/*
 * Runs voice and video calls between the logged-in app user ali and a Sara helper that plays the
 * other side from the test thread. Sara logs in to the stub server with her own StubClient and
 * drives webrtc_call.php by action. The offer, answer and candidate signals she polls are fed to
 * her own CallEngine. Her engine's onIce sends her candidates back as signals, and onConnected
 * sets connected. Each test checks the app through content descriptions and texts, and Sara
 * through poll calls repeated inside waitUntil.
 */
package ir.ixtanex.android.ui

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import ir.ixtanex.android.ui.navigation.Route
import ir.ixtanex.android.ui.screens.call.CallEngine
import ir.ixtanex.stub.StubClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Calls between the app's user (ali) and sara, whose side is her app's signalling driven here: her
 * own session on the stub server and her own CallEngine, talking to webrtc_call.php as the call
 * screen does.
 */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * The private chat between ali and sara, used by every call here.
     */
    private var chat = 0L
    private val run = StartRun {
        chat = pv(addUser("ali", "pass1234", "علی"), addUser("sara", "x", "سارا"))
    }.loggedInAs("ali", "pass1234")
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /**
     * Built inside a test, after StartRun's before() has set run.baseUrl; her StubClient logs in
     * as soon as she is constructed.
     */
    private inner class Sara(video: Boolean = false) {
        val http = StubClient(run.baseUrl).apply { login("sara", "x") }
        val engine = CallEngine(run.context, video)
        // Stays 0 until start or the incoming-calls list sets it; call sends it with every action.
        var callId = 0L
        var connected = false

        init {
            // Each local ICE candidate is wrapped as JSON with candidate, sdpMid and sdpMLineIndex
            // and sent as a "candidate" signal.
            engine.onIce = { c -> signal("candidate", JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).toString()) }
            engine.onConnected = { connected = true }
        }

        // Every request carries the action, the chat's group_id and the current callId, followed
        // by any extra pairs.
        fun call(action: String, vararg kv: Pair<String, Any>) =
            http.json("webrtc_call.php", "action" to action, "group_id" to chat, "call_id" to callId, *kv)
        fun signal(type: String, payload: String) = call("signal", "type" to type, "payload" to payload)

        /** Polls once, hands the signals to the engine and returns the call's status. */
        fun poll(): String {
            val r = call("poll")
            r.getAsJsonArray("signals").map { it.asJsonObject }.forEach { s ->
                val payload = s.get("payload").asString
                // An offer is answered by signalling the engine's answer back; an answer is only
                // applied; a candidate is handed on; any other type is ignored.
                when (s.get("type").asString) {
                    "offer" -> engine.handleDescription(payload) { signal("answer", it) }
                    "answer" -> engine.handleDescription(payload) {}
                    "candidate" -> engine.handleCandidate(payload)
                }
            }
            // The tests compare this status, for example "ended" or "rejected".
            return r.get("call_status").asString
        }

        // The start request sends no call_id and reads the id from the reply; only after that are
        // the peer connection built and the offer sent, so the offer signal carries that id.
        fun start(type: String) {
            callId = http.json("webrtc_call.php", "action" to "start", "group_id" to chat, "type" to type).get("call_id").asLong
            engine.buildPeerConnection(emptyList())
            engine.sendOffer { signal("offer", it) }
        }
    }

    private fun waitForButton(label: String, shown: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() == shown }

    /** Ali calls from the chat; sara answers; both connect, the timer runs, and ali's end reaches her. */
    @Test
    fun outgoingCallConnectsAndEndsOnBothSides() {
        val sara = Sara()
        // Navigation waits until the nav controller exists and Home is current.
        compose.waitUntil(10_000) { compose.activity.navControllerRef?.currentDestination?.route == Route.Home.path }
        // Navigation runs on the UI thread; the Call route with chat and "voice" places ali's
        // outgoing call.
        compose.runOnUiThread { compose.activity.navControllerRef!!.navigate(Route.Call.go(chat, "voice")) }
        // Sara learns the call id from her incoming-calls list, then accepts and builds her peer
        // connection to take the app's offer.
        compose.waitUntil(10_000) { sara.http.json("get_incoming_calls.php").getAsJsonArray("calls").size() > 0 }
        sara.callId = sara.http.json("get_incoming_calls.php").getAsJsonArray("calls")[0].asJsonObject.get("call_id").asLong
        sara.call("accept")
        sara.engine.buildPeerConnection(emptyList())
        // Each poll hands the app's offer and candidates to her engine; the wait ends once her
        // engine reports a connection.
        compose.waitUntil(10_000) { sara.poll(); sara.connected }
        compose.waitForText("متصل")
        // The substring "00:0" matches the timer during its first ten seconds, for example 00:03.
        compose.onNodeWithText("00:0", substring = true).assertExists()
        compose.onNodeWithText("سارا").assertExists()

        compose.onNodeWithContentDescription("پایان تماس").performClick()
        // Once the end button is gone, the app must be back at Home and Sara's next poll must
        // report "ended".
        waitForButton("پایان تماس", shown = false)
        assertEquals(Route.Home.path, compose.activity.navControllerRef!!.currentDestination!!.route)
        assertEquals("ended", sara.poll())
    }

    /** Sara's video call shows the alert over Home; answering it connects at once, the camera toggles, and her end closes the call. */
    @Test
    fun incomingCallAcceptedFromTheAlertConnects() {
        val sara = Sara(video = true)
        // Sara's start must bring up the alert on the app side, which is awaited through its
        // answer button.
        sara.start("video")
        waitForButton("پاسخ")
        compose.onNodeWithText("تماس تصویری...").assertExists()
        compose.onNodeWithContentDescription("پاسخ").performClick()
        compose.waitUntil(10_000) { sara.poll(); sara.connected }
        compose.waitForText("متصل")
        // Tapping the "camera on" button must change its description to "camera off".
        compose.onNodeWithContentDescription("دوربین روشن").performClick()
        compose.onNodeWithContentDescription("دوربین خاموش").assertExists()

        // An end from Sara's side must show the ended text and bring the app back to Home.
        sara.call("end")
        compose.waitForText("تماس پایان یافت")
        waitForButton("پایان تماس", shown = false)
        assertEquals(Route.Home.path, compose.activity.navControllerRef!!.currentDestination!!.route)
    }

    /** Rejecting in the alert ends sara's call as rejected, and the alert goes away. */
    @Test
    fun incomingCallRejectedFromTheAlert() {
        val sara = Sara()
        sara.start("voice")
        waitForButton("رد")
        compose.onNodeWithContentDescription("رد").performClick()
        // Sara polls until the server reports the call as rejected; after that, the answer button
        // must be gone as well.
        compose.waitUntil(10_000) { sara.poll() == "rejected" }
        waitForButton("پاسخ", shown = false)
    }
}
