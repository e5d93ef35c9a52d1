// Stand-in for the app's server, for tests and the start run: chat list, chat info, messages,
// media uploads, polls, checklists, bots, typing and the incremental poll.
package ir.ixtanex.stub

import com.google.gson.JsonParser
import java.time.LocalDateTime
import java.time.ZoneId

/** A chat the caller is a member of. */
internal fun Req.chat(id: Long = l("group_id")): Chat = st.chats[id]?.takeIf { me.id in it.members } ?: fail("not_member")
internal fun Req.message(id: Long = l("message_id")): Msg = st.msg(id)?.takeIf { me.id in it.chat.members } ?: fail("not_found")
internal fun Req.role(c: Chat) = c.members[me.id]?.role ?: -1
internal fun Req.canPost(c: Chat) = st.refusal(c, me)?.let { fail(it) }
private fun Req.mine(pred: (Msg) -> Boolean) = st.chats.values.filter { me.id in it.members }.flatMap { it.msgs }.firstOrNull(pred)

internal fun StubServer.messageRoutes() {
    // ── chat list and chat info ───────────────────────────────────────────────
    // Body: optional "known" ({"chatId": lastId} or [chatId]); known chats come under "chats", the rest under "new_chats".
    post("get_index_previews.php") {
        val known = el("known")?.let { e ->
            if (e.isJsonObject) e.asJsonObject.keySet().mapNotNull { it.toLongOrNull() } else if (e.isJsonArray) e.asJsonArray.map { it.asLong } else null
        }.orEmpty().toSet()
        val (k, n) = st.chats.values.filter { me.id in it.members }.partition { it.id in known }
        ok("new_chats" to n.associate { it.id.toString() to st.row(it, me) }, "chats" to k.associate { it.id.toString() to st.row(it, me) })
    }
    get("get_chat_info.php") { st.info(chat(), me) }
    get("get_online_status.php") { chat().let { c -> ok("online" to c.members.keys.filter { it != me.id && st.online(st.users[it]!!) }) } }
    get("get_bot_commands.php") { chat().let { c -> ok("commands" to st.botCommands(if (c.pv) st.other(c, me) else null)) } }
    get("chat.php", page = true) {
        val c = chat()
        html("<!DOCTYPE html><html><body><input type=\"hidden\" name=\"csrf_token\" value=\"${session!!.csrf}\">" +
            "<h1>${esc(if (c.pv) st.other(c, me).name else c.name)}</h1>" +
            (if (c.pv) "" else "<button id=\"settingsPublicBtn\" data-public=\"${if (c.public) 1 else 0}\"></button>") + "</body></html>")
    }

    // ── messages ──────────────────────────────────────────────────────────────
    post("send_message.php") {
        val c = chat()
        canPost(c)
        val text = s("message").orEmpty()
        val loc = s("isLocation") == "1" && s("lat") != null && s("lng") != null
        if (text.isBlank() && s("photo") == null && s("document") == null && !loc && s("e2ee") == null) fail("empty_message")
        val reply = l("reply_to")
        val m = st.post(c, me, s("e2ee") ?: text) {
            photo = s("photo"); doc = s("document"); docName = s("document_name")
            if (loc) { lat = s("lat")!!.toDouble(); lng = s("lng")!!.toDouble() }
            replyTo = reply.takeIf { r -> c.msgs.any { it.id == r } } ?: 0L
            voice = l("voice_duration").toInt(); waveform = s("voice_waveform"); enc = maxOf(1, l("enc").toInt())
            mediaGroup = s("media_group_id"); album = s("album")
        }
        // The app reads the sent message from the answer's top level (and a copy under "message").
        val mj = st.msgJson(m, me)
        ok("message" to mj).also { o -> mj.entrySet().forEach { (k, v) -> o.add(k, v) } }
    }
    post("schedule_message.php") {
        val c = chat()
        canPost(c)
        val text = s("message")?.takeIf { it.isNotBlank() } ?: fail("empty_message")
        val at = try {
            val t = s("send_at").orEmpty().trim().replace('T', ' ')
            LocalDateTime.parse(if (t.length == 16) "$t:00" else t, dbTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Exception) { fail("bad_time") }
        if (at < now() - 60_000) fail("past_time")
        st.scheduled += Sched(c, me, text, at)
        ok("send_at" to stamp(at))
    }
    // The file part's own form-data name differs per call (Photo, document, ...): the first file is taken.
    post("upload_message_photo.php") { ok("path" to st.store(file ?: fail("no_file"), "photos")) }
    post("upload_document.php") {
        val f = file ?: fail("no_file")
        ok("filename" to st.store(f, "documents").removePrefix("documents/"), "original_name" to f.filename)
    }
    post("edit_message.php") {
        val m = message(l("id"))
        if (m.user != me || m.poll != null || m.checklist != null) fail("forbidden")
        m.content = (s("e2ee") ?: s("text"))?.takeIf { it.isNotBlank() } ?: fail("empty_message")
        m.edited = stamp(); m.changed = m.edited!!
        ok("message" to st.msgJson(m, me))
    }
    post("delete_message.php") {
        val m = message(l("id"))
        if (m.user != me && !m.chat.pv && role(m.chat) < 1) fail("forbidden")
        st.remove(m)
        ok()
    }
    post("forward_message.php") {
        val src = message()
        val targets = el("to_group_ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { chat(it.asLong).also { c -> canPost(c) } }
            ?.takeIf { it.size in 1..10 } ?: fail("bad_targets")
        targets.forEach { c ->
            st.post(c, me, src.content) {
                photo = src.photo; doc = src.doc; docName = src.docName; lat = src.lat; lng = src.lng
                voice = src.voice; waveform = src.waveform; enc = src.enc; album = src.album; poll = src.poll; checklist = src.checklist
                fwdName = src.fwdName ?: src.user.name
                fwdUser = if (src.fwdName != null) src.fwdUser else src.user.id
                fwdChat = if (src.fwdName != null) src.fwdChat else src.chat.id
                fwdMsg = if (src.fwdName != null) src.fwdMsg else src.id
            }
        }
        ok()
    }
    // Pinning the pinned message again unpins it; in groups only the owner and moderators pin.
    post("pin_message.php") {
        val c = chat()
        val m = c.msgs.firstOrNull { it.id == l("message_id") } ?: fail("not_found")
        if (!c.pv && role(c) < 1) fail("forbidden")
        c.pinned = if (c.pinned == m.id) 0 else m.id
        ok("pinned" to st.pinnedJson(c))
    }
    // One reaction per user: the same one again takes it back, another replaces it.
    post("react_message.php") {
        val m = message()
        val r = s("reaction").orEmpty()
        if (r.isBlank() || m.reactions[me.id] == r) m.reactions.remove(me.id) else m.reactions[me.id] = r
        m.reacted = stamp()
        ok("message_id" to m.id, "reactions" to st.reactionsJson(m, me))
    }
    // Three different users reporting a group message delete it.
    post("report_message.php") {
        val m = message()
        if (s("reason").isNullOrBlank()) fail("no_reason")
        m.reports += me.id
        val auto = !m.chat.pv && m.reports.size >= 3
        if (auto) st.remove(m)
        ok("auto_deleted" to auto)
    }

    // ── incremental poll and history ─────────────────────────────────────────────
    get("check_new_messages.php") {
        val c = chat()
        val lastId = l("last_id")
        val lastDeleted = l("last_deleted_id")
        val edited = s("edited_after").orEmpty()
        val reacted = s("reaction_after").orEmpty()
        val res = obj("status" to "success",
            "newMessages" to c.msgs.filter { it.id > lastId }.map { st.msgJson(it, me) },
            "deletedIds" to c.deletions.filter { it.first > lastDeleted }.map { it.second },
            "last_deleted_id" to (c.deletions.lastOrNull()?.first ?: lastDeleted),
            "edited_messages" to c.msgs.filter { it.id <= lastId && it.changed.isNotEmpty() && it.changed >= edited }.map { st.msgJson(it, me) },
            "reaction_updates" to c.msgs.filter { it.reacted.isNotEmpty() && it.reacted >= reacted }
                .map { obj("message_id" to it.id, "changed_at" to it.reacted, "reactions" to st.reactionsJson(it, me)) },
            "read_updates" to c.members.filter { (id, m) -> id != me.id && m.lastRead > 0 && m.lastRead >= l("read_min") }
                .map { (id, m) -> mapOf("user_id" to id, "last_read_id" to m.lastRead) },
            "typing" to typing(c), "pinned_message" to st.pinnedJson(c), "server_time" to stamp())
        c.msgs.lastOrNull()?.let { m -> c.members[me.id]!!.lastRead = maxOf(c.members[me.id]!!.lastRead, m.id) }
        res
    }
    // Body: group_id, message_id (messages before it; absent = newest), count (default 50).
    post("get_last_messages.php", csrf = false) {
        val c = chat()
        val before = l("message_id").takeIf { it > 0 } ?: Long.MAX_VALUE
        val n = l("count").toInt().takeIf { it > 0 }?.coerceAtMost(200) ?: 50
        val older = c.msgs.filter { it.id < before }
        if (before == Long.MAX_VALUE) c.msgs.lastOrNull()?.let { c.members[me.id]!!.lastRead = it.id }
        val o = if (c.pv) st.other(c, me) else null
        ok("group" to obj("id" to c.id, "name" to (o?.name ?: c.name), "profile" to (o?.photo ?: c.photo),
                "is_channel" to if (c.channel) 1 else 0, "is_public" to if (c.public) 1 else 0),
            "messages" to older.takeLast(n).map { st.msgJson(it, me) }, "is_private" to c.pv, "is_channel" to c.channel,
            "can_send" to (st.refusal(c, me) == null), "pinned_message" to st.pinnedJson(c), "has_more" to (older.size > n),
            "bot_commands" to st.botCommands(o))
    }
    get("get_typing.php") { ok("typing" to typing(chat())) }
    post("update_typing.php") {
        val c = chat()
        if (b("is_typing")) c.typing[me.id] = now() else c.typing.remove(me.id)
        ok()
    }

    // ── polls and checklists ─────────────────────────────────────────────────
    post("send_poll.php") {
        val c = chat()
        canPost(c)
        val q = s("question")?.trim()?.takeIf { it.isNotEmpty() } ?: fail("empty_question")
        val opts = el("options")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString.trim() }?.filter { it.isNotEmpty() }
            ?.takeIf { it.size in 2..10 } ?: fail("bad_options")
        val quiz = b("quiz")
        if (quiz && l("correct").toInt() !in opts.indices) fail("bad_correct_option")
        val p = Poll(st.next(), q, opts, b("anonymous"), quiz, l("correct").toInt(), s("explanation").orEmpty(), me.id)
        val m = st.post(c, me, q) { poll = p }
        ok("id" to m.id, "content" to m.content, "poll" to st.pollJson(p, me), "message" to st.msgJson(m, me))
    }
    // One vote per user: a plain poll lets it move to another option, a quiz doesn't; a closed poll takes none.
    post("vote_poll.php") {
        val p = mine { it.poll?.id == l("poll_id") }?.poll ?: fail("not_found")
        val option = l("option").toInt()
        when {
            p.closed -> fail("poll_closed")
            option !in p.options.indices -> fail("bad_option")
            p.quiz && me.id in p.votes -> fail("already_voted")
        }
        p.votes[me.id] = option
        st.touch { it.poll === p }
        ok("poll" to st.pollJson(p, me))
    }
    post("close_poll.php") {
        val p = mine { it.poll?.id == l("poll_id") }?.poll ?: fail("not_found")
        if (p.creator != me.id) fail("forbidden")
        p.closed = true
        st.touch { it.poll === p }
        ok("poll" to st.pollJson(p, me))
    }
    // Multipart: group_id, title, items (a JSON array of texts), reply_to, csrf_token.
    post("send_checklist.php") {
        val c = chat()
        canPost(c)
        val title = s("title")?.trim()?.takeIf { it.isNotEmpty() } ?: fail("empty_title")
        val items = try { JsonParser.parseString(s("items")).asJsonArray.map { it.asString.trim() }.filter { it.isNotEmpty() } } catch (e: Exception) { emptyList() }
        if (items.isEmpty()) fail("no_items")
        val cl = Checklist(st.next(), title, items.map { Item(st.next(), it) }.toMutableList())
        val m = st.post(c, me, title) { checklist = cl; replyTo = l("reply_to").takeIf { r -> c.msgs.any { it.id == r } } ?: 0L }
        ok("id" to m.id, "checklist" to st.checklistJson(cl), "message" to st.msgJson(m, me))
    }
    post("toggle_checklist_item.php") {
        val m = mine { it.checklist?.items?.any { i -> i.id == l("item_id") } == true } ?: fail("not_found")
        canPost(m.chat)
        val cl = m.checklist!!
        cl.items.first { it.id == l("item_id") }.let { it.doneBy = if (it.doneBy == null) me else null }
        st.touch { it.checklist === cl }
        ok("checklist" to st.checklistJson(cl))
    }
    post("add_checklist_item.php") {
        val m = mine { it.checklist?.id == l("checklist_id") } ?: fail("not_found")
        canPost(m.chat)
        val cl = m.checklist!!
        cl.items += Item(st.next(), s("text")?.trim()?.takeIf { it.isNotEmpty() } ?: fail("empty_text"))
        st.touch { it.checklist === cl }
        ok("checklist" to st.checklistJson(cl))
    }

    // ── bots ────────────────────────────────────────────────────────────────
    // The pressed button must be on the bot's message; the bot answers the data it has a reply for.
    post("bot_callback.php") {
        val m = message()
        val data = s("data").orEmpty()
        val bot = m.user.bot ?: fail("not_a_bot")
        if (m.inline.orEmpty().flatten().none { it["callback_data"] == data }) fail("bad_callback")
        val reply = bot.replies[data]
        reply?.let { st.botSay(m.chat, m.user, it) }
        ok("text" to reply?.text)
    }

    // ── end-to-end file blobs (stored as sent, served to members of the chat) ─────
    post("e2ee_upload.php") {
        val c = chat(l("chat_id"))
        val id = token(24)
        st.e2eeFiles[id] = c.id to (file ?: fail("no_file"))
        ok("id" to id)
    }
    get("e2ee_file.php") {
        val (cid, f) = st.e2eeFiles[s("id")] ?: fail("not_found", 404)
        chat(cid)
        Out(200, "application/octet-stream", f.bytes)
    }
}

private fun Req.typing(c: Chat) = c.typing.filter { (id, t) -> id != me.id && now() - t < 6_000 }
    .map { (id, _) -> mapOf("user_id" to id, "name" to st.users[id]!!.name) }
