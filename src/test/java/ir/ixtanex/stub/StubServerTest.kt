package ir.ixtanex.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The stub server over plain HTTP, with requests shaped as the app's IxtanexApi sends them. */
class StubServerTest {
    private val server = StubServer()
    private lateinit var base: String

    @Before fun up() { base = server.start() }
    @After fun down() = server.stop()

    private fun loggedIn(user: String) = StubClient(base).apply { login(user, "pw") }
    private fun JsonObject.str(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString

    @Test fun sessionsAndCsrfGuardEveryEndpoint() {
        server.addUser("alice", "secret")
        val c = StubClient(base)
        c.call("get_chat_info.php?group_id=1").use { assertEquals(302, it.code); assertEquals("login", it.header("Location")) }
        c.login("alice", "wrong").use { assertTrue(it.body!!.string().contains("نام کاربری یا کلمه عبور نادرست")) }
        c.login("alice", "secret").use { assertEquals("/", it.header("Location")) }
        assertTrue(c.text("").contains("dash-username\">alice"))
        val forged = c.csrf
        c.csrf = "forged"
        c.call("update_typing.php", "{}".toRequestBody("application/json".toMediaType())).use { assertEquals(403, it.code) }
        c.csrf = forged
        c.call("logout").close()
        c.call("search_users.php?q=al").use { assertEquals("login", it.header("Location")) }

        val r = StubClient(base).apply { csrf = Regex("value=\"([^\"]+)\"").find(text("login"))!!.groupValues[1] }
        fun register(user: String, p2: String) = r.form("register", "username" to user, "email" to "$user@x.test", "fullname" to user,
            "password" to "pw", "password_confirm" to p2, "csrf_token" to r.csrf, "terms_agreement" to "on")
        register("alice", "pw").use { assertTrue(it.body!!.string().contains("قبلا")) }
        register("bob", "other").use { assertEquals(200, it.code) }
        register("bob", "pw").use { assertEquals(302, it.code) }
        assertTrue(r.text("").contains("dash-username\">bob"))
    }

    @Test fun messagesReachTheOtherSideThroughChatListAndPoll() {
        val bobId = server.addUser("bob", "pw").also { server.addUser("alice", "pw") }
        val alice = loggedIn("alice")
        val gid = alice.json("api_start_pv.php?user_id=$bobId").get("chat_id").asLong
        val photo = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("Photo", "p.png", byteArrayOf(1, 2, 3).toRequestBody("image/png".toMediaType()))
            .addFormDataPart("csrf_token", alice.csrf).build()
        val path = JsonParser.parseString(alice.text("upload_message_photo.php", photo)).asJsonObject.str("path")!!
        alice.call(path).use { assertEquals(listOf<Byte>(1, 2, 3), it.body!!.bytes().toList()) }
        val mid = alice.send(gid, "hello").get("id").asLong

        val bob = loggedIn("bob")
        val row = bob.json("get_index_previews.php", "known" to emptyMap<String, Long>()).getAsJsonObject("new_chats").getAsJsonObject("$gid")
        assertEquals(1, row.get("unread").asInt)
        assertEquals("hello", row.str("preview"))
        assertEquals("alice", row.str("name"))
        assertEquals("hello", bob.poll(gid).getAsJsonArray("newMessages")[0].asJsonObject.str("content"))
        assertEquals(0, bob.json("get_index_previews.php", "known" to mapOf("$gid" to mid)).getAsJsonObject("chats")
            .getAsJsonObject("$gid").get("unread").asInt)

        alice.json("edit_message.php", "id" to mid, "text" to "hello!")
        assertEquals("hello!", bob.poll(gid, mid).getAsJsonArray("edited_messages")[0].asJsonObject.str("content"))
        assertFalse(bob.json("delete_message.php", "id" to mid).has("success"))
        alice.json("delete_message.php", "id" to mid)
        assertEquals(mid, bob.poll(gid, mid).getAsJsonArray("deletedIds")[0].asLong)
    }

    @Test fun memberRolesDecideWhoMayActOnWhom() {
        val (owner, mod, member) = listOf("owner", "mod", "member").map { server.addUser(it, "pw") }
        val gid = server.addGroup(owner, "team", listOf(mod, member))
        val (o, m, u) = listOf("owner", "mod", "member").map { loggedIn(it) }
        assertEquals("forbidden", u.json("set_moderator.php", "group_id" to gid, "user_id" to mod, "moderator" to true).str("error"))
        assertEquals("success", o.json("set_moderator.php", "group_id" to gid, "user_id" to mod, "moderator" to true).str("status"))
        assertEquals("forbidden", m.json("kick_member.php", "group_id" to gid, "user_id" to owner).str("error"))
        m.json("moderate_member.php", "action" to "mute", "group_id" to gid, "user_id" to member)
        assertEquals("muted", u.send(gid, "hi").str("error"))
        assertTrue(m.json("get_members.php?group_id=$gid").get("can_restrict").asBoolean)
        assertEquals("success", m.json("kick_member.php", "group_id" to gid, "user_id" to member).str("status"))
        assertEquals("not_member", u.json("get_chat_info.php?group_id=$gid").str("error"))
    }

    @Test fun pollVotesCountOncePerVoter() {
        val (a, b, c) = listOf("a", "b", "c").map { server.addUser(it, "pw") }
        val gid = server.addGroup(a, "team", listOf(b, c))
        val (ca, cb, cc) = listOf("a", "b", "c").map { loggedIn(it) }
        fun poll(quiz: Boolean) = ca.json("send_poll.php", "group_id" to gid, "question" to "q?", "options" to listOf("x", "y"),
            "anonymous" to false, "quiz" to quiz, "correct" to 1, "explanation" to "").getAsJsonObject("poll").get("id").asLong
        val pid = poll(false)
        cb.json("vote_poll.php", "poll_id" to pid, "option" to 0)
        cc.json("vote_poll.php", "poll_id" to pid, "option" to 0)
        val after = cb.json("vote_poll.php", "poll_id" to pid, "option" to 1).getAsJsonObject("poll")
        assertEquals(listOf(1, 1), after.getAsJsonArray("options").map { it.asJsonObject.get("votes").asInt })
        assertEquals(2, after.get("total").asInt)
        assertEquals("forbidden", cb.json("close_poll.php", "poll_id" to pid).str("error"))
        ca.json("close_poll.php", "poll_id" to pid)
        assertEquals("poll_closed", cc.json("vote_poll.php", "poll_id" to pid, "option" to 1).str("error"))
        val quiz = poll(true)
        cb.json("vote_poll.php", "poll_id" to quiz, "option" to 0)
        assertEquals("already_voted", cb.json("vote_poll.php", "poll_id" to quiz, "option" to 1).str("error"))
    }

    @Test fun callSignalsAreRelayedBetweenTheTwoSides() {
        val bobId = server.addUser("bob", "pw")
        val gid = server.pv(server.addUser("alice", "pw"), bobId)
        val (alice, bob) = listOf("alice", "bob").map { loggedIn(it) }
        val call = alice.json("webrtc_call.php", "action" to "start", "group_id" to gid, "type" to "video").get("call_id").asLong
        val incoming = bob.json("get_incoming_calls.php").getAsJsonArray("calls")[0].asJsonObject
        assertEquals("video", incoming.str("call_type"))
        assertEquals("alice", incoming.getAsJsonObject("peer").str("username"))
        alice.json("webrtc_call.php", "action" to "signal", "group_id" to gid, "call_id" to call, "type" to "offer", "payload" to "{sdp}")
        val offer = bob.json("webrtc_call.php", "action" to "poll", "group_id" to gid, "call_id" to call).getAsJsonArray("signals")
        assertEquals("offer", offer[0].asJsonObject.str("type"))
        assertEquals("{sdp}", offer[0].asJsonObject.str("payload"))
        bob.json("webrtc_call.php", "action" to "signal", "group_id" to gid, "call_id" to call, "type" to "answer", "payload" to "{a}")
        val polled = alice.json("webrtc_call.php", "action" to "poll", "group_id" to gid, "call_id" to call)
        assertEquals("active", polled.str("call_status"))
        assertEquals("answer", polled.getAsJsonArray("signals")[0].asJsonObject.str("type"))
        assertEquals(0, bob.json("get_incoming_calls.php").getAsJsonArray("calls").size())
        alice.json("webrtc_call.php", "action" to "end", "group_id" to gid, "call_id" to call)
        assertEquals("ended", bob.json("webrtc_call.php", "action" to "poll", "group_id" to gid, "call_id" to call).str("call_status"))
    }

    @Test fun privateGroupsAreJoinedByRequestOrInviteLink() {
        val owner = server.addUser("owner", "pw")
        val gid = server.addGroup(owner, "club").also { server.addUser("guest", "pw") }
        val (o, g) = listOf("owner", "guest").map { loggedIn(it) }
        assertEquals("private_group", g.json("join_group.php", "group_id" to gid).str("error"))
        assertTrue(g.form("request_join.php?group_id=$gid", "csrf_token" to g.csrf).use { it.body!!.string() }.contains("در حال بررسی"))
        val rid = Regex("name=\"request_id\" value=\"(\\d+)\"").find(o.text("manage_requests.php?group_id=$gid"))!!.groupValues[1]
        o.form("manage_requests.php?group_id=$gid", "request_id" to rid, "action" to "rejected", "csrf_token" to o.csrf).close()
        assertEquals("not_member", g.json("get_chat_info.php?group_id=$gid").str("error"))
        val token = o.json("invite_link.php", "group_id" to gid, "action" to "create", "csrf_token" to o.csrf).str("token")
        assertEquals(gid, g.json("join.php?token=$token").get("group_id").asLong)
        assertEquals(2, g.json("get_chat_info.php?group_id=$gid").get("member_count").asInt)
    }

    @Test fun botsAnswerTheirCommandsAndOwnButtons() {
        val bot = server.addBot("helper", mapOf("/start" to "Start"), mapOf(
            "/start" to BotReply("Hi", inline = listOf(listOf(mapOf("text" to "More", "callback_data" to "more")))),
            "more" to BotReply("Details")))
        val gid = server.pv(server.addUser("alice", "pw"), bot)
        val alice = loggedIn("alice")
        assertEquals("start", alice.json("get_chat_info.php?group_id=$gid").getAsJsonArray("bot_commands")[0].asJsonObject.str("command"))
        val mid = alice.send(gid, "/start").get("id").asLong
        val answer = alice.poll(gid, mid).getAsJsonArray("newMessages")[0].asJsonObject
        assertEquals("Hi", answer.str("content"))
        val botMsg = answer.get("id").asLong
        assertEquals("bad_callback", alice.json("bot_callback.php", "message_id" to botMsg, "data" to "x", "csrf_token" to alice.csrf).str("error"))
        assertEquals("Details", alice.json("bot_callback.php", "message_id" to botMsg, "data" to "more", "csrf_token" to alice.csrf).str("text"))
    }
}
