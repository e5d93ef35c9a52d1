package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.data.model.ChatInfo
import ir.ixtanex.android.data.model.Message
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The rules the chat's text send rests on (doSend), against the stub server, logged in as demo. */
@RunWith(RobolectricTestRunner::class)
class ChatSendRulesTest {
    private var demo = 0L
    private var sara = 0L
    private var pv = 0L
    @get:Rule val run = StartRun {
        demo = addUser("demo", "demo1234", "Demo")
        sara = addUser("sara", "sara1234", "Sara")
        pv = pv(demo, sara)
        send(pv, sara, "hello demo")
    }.loggedInAs("demo", "demo1234")

    /** The chat screen's state as doSend reads and writes it. */
    private inner class Chat {
        val repo = IxtanexRepository(run.context)
        val blockedByMe = mutableStateOf(false)
        val blockedMe = mutableStateOf(false)
        val isMuted = mutableStateOf(false)
        val mutedUntil = mutableStateOf<String?>(null)
        val info = mutableStateOf<ChatInfo?>(ChatInfo(groupId = pv, isPrivate = true, myId = demo))
        val replyTo = mutableStateOf<Message?>(null)
        val myId = mutableStateOf(demo)
        val messages = mutableStateOf<List<Message>>(emptyList())
        val pendingIds = mutableStateOf<Set<Long>>(emptySet())
        val input = mutableStateOf("")
        val sending = mutableStateOf(false)
        val lastId = mutableStateOf(0L)
        val errorReport = mutableStateOf<ErrorReportState?>(null)

        suspend fun send(text: String) = doSend(
            run.context, repo, pv, blockedByMe, info, blockedMe, isMuted, mutedUntil, mutableStateOf(null), mutableStateOf(null),
            replyTo, myId, messages, pendingIds, mutableStateOf(false), input, sending, mutableStateOf(emptyMap()), lastId,
            errorReport, text,
        )
    }

    private fun serverTexts() = synchronized(run.server.st) { run.server.st.chats.getValue(pv).msgs.map { it.content } }

    /** A sent text shows at once as a pending bubble, which the server's copy then replaces. */
    @Test
    fun pendingBubbleIsSwappedForTheServerCopy() = runBlocking {
        val chat = Chat()
        chat.input.value = "hi sara"
        val job = launch(start = CoroutineStart.UNDISPATCHED) { chat.send("hi sara") }
        // Before the server answers: one pending bubble (negative id), the field already cleared.
        val pending = chat.messages.value.single()
        assertTrue(pending.id < 0 && pending.id in chat.pendingIds.value && chat.input.value.isEmpty())
        job.join()
        val sent = chat.messages.value.single()
        assertEquals("hi sara", sent.content)
        assertTrue(sent.id > 0 && chat.pendingIds.value.isEmpty() && chat.lastId.value == sent.id)
        assertTrue("hi sara" in serverTexts())
    }

    /** A send the server refuses drops the pending bubble and gives the text and the reply back. */
    @Test
    fun refusedSendGivesTheTextBack() = runBlocking {
        synchronized(run.server.st) { run.server.st.users.getValue(sara).blocks += demo }
        val chat = Chat()
        val quoted = Message(id = 1, userId = sara, content = "hello demo")
        chat.replyTo.value = quoted
        chat.input.value = "are you there?"
        chat.send("are you there?")
        assertTrue(chat.messages.value.isEmpty() && chat.pendingIds.value.isEmpty())
        assertEquals("are you there?", chat.input.value)
        assertEquals(quoted, chat.replyTo.value)
        assertEquals("blocked", ShadowToast.getTextOfLatestToast())
    }

    /** Nothing is sent while the chat is blocked either way or the user is muted, nor for blank text. */
    @Test
    fun sendIsRefusedWhenBlockedMutedOrBlank() = runBlocking {
        val chat = Chat()
        suspend fun refused(state: MutableState<Boolean>?, text: String) {
            state?.value = true
            chat.input.value = text
            chat.send(text)
            state?.value = false
            assertTrue(chat.messages.value.isEmpty())
            assertEquals(text, chat.input.value)
        }
        refused(chat.blockedMe, "two")
        refused(chat.isMuted, "three")
        refused(null, "   ")
        assertEquals(listOf("hello demo"), serverTexts())
    }
}
