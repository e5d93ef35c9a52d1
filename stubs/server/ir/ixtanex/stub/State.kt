// Stand-in for the app's server (the real one can't be had), for tests and the start run:
// its in-memory state and the JSON views in the shapes the app's parsing code reads.
package ir.ixtanex.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal val gson = Gson()
internal val dbTime: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** A JSON object; null values are left out. */
internal fun obj(vararg kv: Pair<String, Any?>): JsonObject = gson.toJsonTree(linkedMapOf(*kv)) as JsonObject
internal fun ok(vararg kv: Pair<String, Any?>) = obj("status" to "success", "success" to true, *kv)
internal fun stamp(ms: Long = System.currentTimeMillis()): String = dbTime.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))
internal fun now() = System.currentTimeMillis()

/** A refusal: answered as {"status":"error","error":code} (or an alert page on the HTML endpoints). */
internal class Fail(val code: String, val http: Int = 200) : Exception(code)
internal fun fail(code: String, http: Int = 200): Nothing = throw Fail(code, http)

/** What a bot answers to a command, a reply-keyboard button's text or an inline button's callback data. */
class BotReply(
    val text: String,
    /** Rows of inline buttons, each a map of text plus one of url / callback_data / copy. */
    val inline: List<List<Map<String, String>>> = emptyList(),
    /** Rows of reply-keyboard button texts. */
    val keyboard: List<List<String>> = emptyList(),
    val oneTime: Boolean = false,
)

internal class Upload(val filename: String, val type: String, val bytes: ByteArray)
internal class Bot(val commands: Map<String, String>, val replies: Map<String, BotReply>)
internal class User(val id: Long, var username: String, var password: String, var name: String, var email: String, val bot: Bot? = null) {
    var photo: String? = null
    var seen = 0L
    val blocks = HashSet<Long>()
    val tokens = HashSet<String>()
    val devices = ArrayList<MutableMap<String, Any>>()
}
internal class Tag(val id: Long, var name: String, var color: String?, var photo: String? = null)
/** role: 0 member, 1 moderator, 2 owner. mutedUntil: epoch ms, Long.MAX_VALUE without an end. */
internal class Member(var role: Int = 0) {
    var mutedUntil: Long? = null
    var lastRead = 0L
    var tag: Tag? = null
}
internal class Chat(val id: Long, val pv: Boolean, var name: String, val channel: Boolean = false) {
    val members = LinkedHashMap<Long, Member>()
    val msgs = ArrayList<Msg>()
    var username: String? = null
    var public = false
    var photo: String? = null
    var invite: String? = null
    var pinned = 0L
    val requests = LinkedHashMap<Long, Pair<Long, String>>() // request id -> (user id, time)
    val banned = HashSet<Long>()
    val typing = HashMap<Long, Long>()
    val deletions = ArrayList<Pair<Long, Long>>() // (sequence, message id)
}
internal class Poll(val id: Long, val question: String, val options: List<String>, val anonymous: Boolean,
    val quiz: Boolean, val correct: Int, val explanation: String, val creator: Long) {
    val votes = LinkedHashMap<Long, Int>()
    var closed = false
}
internal class Item(val id: Long, val text: String) { var doneBy: User? = null }
internal class Checklist(val id: Long, val title: String, val items: MutableList<Item>)
internal class Msg(val id: Long, val chat: Chat, val user: User, var content: String, val at: String) {
    var edited: String? = null
    var changed = "" // time of the last edit, vote or checklist change (edited_messages)
    var reacted = "" // time of the last reaction change (reaction_updates)
    var photo: String? = null
    var doc: String? = null
    var docName: String? = null
    var lat: Double? = null
    var lng: Double? = null
    var replyTo = 0L
    var voice = 0
    var waveform: String? = null
    var enc = 1
    var mediaGroup: String? = null
    var album: String? = null
    var fwdName: String? = null
    var fwdUser = 0L
    var fwdChat = 0L
    var fwdMsg = 0L
    var poll: Poll? = null
    var checklist: Checklist? = null
    var inline: List<List<Map<String, String>>>? = null
    var keyboard: BotReply? = null
    val reactions = LinkedHashMap<Long, String>()
    val reports = HashSet<Long>()
}
internal class Call(val id: Long, val chat: Chat, val caller: User, val callee: User, val type: String, val at: Long) {
    var status = "ringing"
    val queue = HashMap<Long, ArrayList<JsonObject>>() // signals waiting for each side
    val live get() = status == "ringing" || status == "active"
}
internal class Sched(val chat: Chat, val user: User, val text: String, val at: Long)

internal class State {
    private var seq = 0L
    /** One counter for every id, so a deletion's sequence is above the id of the message it removes. */
    fun next() = ++seq
    val users = LinkedHashMap<Long, User>()
    val chats = LinkedHashMap<Long, Chat>()
    val media = HashMap<String, Upload>()
    val e2eeFiles = HashMap<String, Pair<Long, Upload>>()
    val calls = LinkedHashMap<Long, Call>()
    val scheduled = ArrayList<Sched>()
    val errorReports = HashMap<String, Long>()

    fun addUser(username: String, password: String, name: String, email: String, bot: Bot? = null) =
        User(next(), username, password, name, email, bot).also { users[it.id] = it }
    fun byName(n: String?) = users.values.firstOrNull { it.username.equals(n, true) }
    fun groupByName(n: String?) = chats.values.firstOrNull { n != null && !it.pv && it.username.equals(n, true) }
    fun msg(id: Long) = chats.values.firstNotNullOfOrNull { c -> c.msgs.firstOrNull { it.id == id } }
    fun other(c: Chat, me: User) = users[c.members.keys.firstOrNull { it != me.id } ?: me.id]!!
    fun online(u: User) = u.bot == null && now() - u.seen < 60_000
    fun muted(m: Member) = (m.mutedUntil ?: 0L) > now()

    fun pv(a: User, b: User): Chat = chats.values.firstOrNull { it.pv && it.members.keys == setOf(a.id, b.id) }
        ?: Chat(next(), true, "").also { c -> c.members[a.id] = Member(); c.members[b.id] = Member(); chats[c.id] = c }

    fun group(owner: User, name: String, channel: Boolean) = Chat(next(), false, name, channel).also {
        it.members[owner.id] = Member(2); chats[it.id] = it
    }

    /** Stores an upload under dir/ and returns the path it is served at, relative to the base URL. */
    fun store(f: Upload, dir: String): String =
        "$dir/${next()}-${f.filename.replace(Regex("[^A-Za-z0-9._-]"), "_")}".also { media[it] = f }

    /** Why [u] may not post in [c], or null when it may. */
    fun refusal(c: Chat, u: User): String? {
        val m = c.members[u.id] ?: return "not_member"
        if (c.pv) {
            val o = other(c, u)
            if (o.id != u.id && (u.id in o.blocks || o.id in u.blocks)) return "blocked"
        }
        if (c.channel && m.role < 1) return "channel_read_only"
        return if (muted(m)) "muted" else null
    }

    /** Adds a message; in a private chat with a bot the bot answers what it has a reply for. */
    fun post(c: Chat, u: User, text: String, setup: Msg.() -> Unit = {}): Msg {
        val m = Msg(next(), c, u, text, stamp()).apply(setup)
        c.msgs += m
        c.members[u.id]?.let { it.lastRead = m.id }
        c.typing.remove(u.id)
        val o = other(c, u)
        if (c.pv && u.bot == null) o.bot?.replies?.get(text.trim())?.let { botSay(c, o, it) }
        return m
    }

    fun botSay(c: Chat, bot: User, r: BotReply) = post(c, bot, r.text) {
        inline = r.inline.ifEmpty { null }
        keyboard = r.takeIf { it.keyboard.isNotEmpty() }
    }

    fun remove(m: Msg) {
        m.chat.msgs.remove(m)
        m.chat.deletions += next() to m.id
        if (m.chat.pinned == m.id) m.chat.pinned = 0
    }

    fun touch(pred: (Msg) -> Boolean) = chats.values.forEach { c -> c.msgs.filter(pred).forEach { it.changed = stamp() } }

    fun deliverDue() = scheduled.filter { it.at <= now() }.forEach { s ->
        scheduled.remove(s)
        if (chats.containsKey(s.chat.id) && refusal(s.chat, s.user) == null) post(s.chat, s.user, s.text)
    }

    fun expireCalls() = calls.values.filter { it.status == "ringing" && now() - it.at > 45_000 }.forEach { it.status = "missed" }

    // ── JSON views ──────────────────────────────────────────────────────────

    fun userJson(u: User) = obj("id" to u.id, "username" to u.username, "fullname" to u.name, "profile" to u.photo,
        "is_verified" to 0, "is_official" to 0, "is_bot" to if (u.bot != null) 1 else 0,
        "last_active" to u.seen.takeIf { it > 0 }?.let { stamp(it) })

    fun reactionsJson(m: Msg, me: User) = m.reactions.entries.groupBy({ it.value }, { it.key }).map { (r, ids) ->
        mapOf("reaction" to r, "count" to ids.size, "mine" to (me.id in ids), "avatars" to ids.mapNotNull { users[it]?.photo }.take(3))
    }

    fun pollJson(p: Poll, me: User): JsonObject {
        val mine = p.votes[me.id]
        val reveal = p.quiz && (mine != null || p.closed)
        return obj("id" to p.id, "question" to p.question, "is_anonymous" to p.anonymous, "is_quiz" to p.quiz,
            "is_closed" to p.closed, "total" to p.votes.size,
            "options" to p.options.mapIndexed { i, t -> mapOf("text" to t, "votes" to p.votes.values.count { it == i }) },
            "my_vote" to mine, "can_change" to (!p.quiz && !p.closed), "is_creator" to (p.creator == me.id),
            "correct_option" to p.correct.takeIf { reveal }, "explanation" to p.explanation.takeIf { reveal })
    }

    fun checklistJson(cl: Checklist) = obj("id" to cl.id, "title" to cl.title, "is_closed" to false,
        "total" to cl.items.size, "done" to cl.items.count { it.doneBy != null },
        "items" to cl.items.map { mapOf("id" to it.id, "text" to it.text, "is_done" to (it.doneBy != null), "done_by_name" to it.doneBy?.name) })

    fun keyboardJson(k: BotReply) = mapOf("keyboard" to k.keyboard.map { row -> row.map { mapOf("text" to it) } }, "one_time" to k.oneTime)

    fun msgJson(m: Msg, me: User): JsonObject {
        val c = m.chat
        val reply = c.msgs.firstOrNull { it.id == m.replyTo }
        val others = c.members.filterKeys { it != m.user.id }.values
        val tag = c.members[m.user.id]?.tag
        return obj("id" to m.id, "group_id" to c.id, "user_id" to m.user.id, "username" to m.user.username,
            "fullname" to m.user.name, "profile" to m.user.photo, "content" to m.content, "created_at" to m.at,
            "edited_at" to m.edited, "photo" to m.photo, "document" to m.doc, "document_name" to m.docName,
            "isLocation" to if (m.lat != null) 1 else 0, "lat" to m.lat, "lng" to m.lng, "reply_to" to m.replyTo,
            "reply_sender" to reply?.user?.name, "reply_content" to reply?.let { previewText(it) },
            "inline_keyboard" to m.inline?.let { mapOf("inline_keyboard" to it) }, "reply_keyboard" to m.keyboard?.let { keyboardJson(it) },
            "reactions" to reactionsJson(m, me), "read" to others.any { it.lastRead >= m.id },
            "readers" to others.count { it.lastRead >= m.id }, "forwarded_from" to m.fwdName,
            "forwarded_from_user_id" to m.fwdUser, "forwarded_from_chat_id" to m.fwdChat, "forwarded_from_msg_id" to m.fwdMsg,
            "tag_id" to tag?.id, "tag_name" to tag?.name, "tag_color" to tag?.color, "tag_photo" to tag?.photo,
            "poll" to m.poll?.let { pollJson(it, me) }, "checklist" to m.checklist?.let { checklistJson(it) },
            "checklist_id" to m.checklist?.id, "voice_duration" to m.voice, "voice_waveform" to m.waveform,
            "media_group_id" to m.mediaGroup, "media_json" to m.album, "enc" to m.enc, "enc_scheme" to m.enc)
    }

    /** The chat-list text of a message; an end-to-end envelope shows as the locked placeholder. */
    fun previewText(m: Msg): String = when {
        m.content.startsWith("C2:") -> "🔒 پیام محافظت‌شده"
        m.poll != null -> "📊 " + m.poll!!.question
        m.checklist != null -> "☑️ " + m.checklist!!.title
        m.content.isNotBlank() -> m.content
        m.photo != null -> "📷 عکس"
        m.voice > 0 -> "🎤 پیام صوتی"
        m.doc != null -> "📄 " + (m.docName ?: "فایل")
        m.lat != null -> "📍 موقعیت مکانی"
        else -> ""
    }

    fun pinnedJson(c: Chat) = c.msgs.firstOrNull { it.id == c.pinned }?.let {
        obj("id" to it.id, "content" to previewText(it), "username" to it.user.username, "created_at" to it.at)
    }

    /** A bot's commands as the app lists them: the name without its slash (the app adds it). */
    fun botCommands(u: User?) = u?.bot?.commands?.map { (k, v) -> mapOf("command" to k.removePrefix("/"), "description" to v) } ?: emptyList()

    /** One chat-list row (chatFromJson, PollingWorker). */
    fun row(c: Chat, me: User): JsonObject {
        val o = if (c.pv) other(c, me) else null
        val last = c.msgs.lastOrNull()
        val read = c.members[me.id]?.lastRead ?: 0L
        return obj("id" to c.id, "kind" to if (c.pv) "pv" else "group", "name" to (o?.name ?: c.name),
            "profile" to (o?.photo ?: c.photo), "is_verified" to 0, "is_official" to 0,
            "is_channel" to if (c.channel) 1 else 0, "is_bot" to if (o?.bot != null) 1 else 0,
            "username" to (o?.username ?: c.username), "online" to (o != null && o.id != me.id && online(o)),
            "preview" to last?.let { previewText(it) }, "time" to last?.at,
            "envelope" to last?.content?.takeIf { it.startsWith("C2:") },
            "unread" to c.msgs.count { it.id > read && it.user.id != me.id }, "last_id" to (last?.id ?: 0L),
            "sender_id" to last?.user?.id)
    }

    /** get_chat_info.php (model ChatInfo). */
    fun info(c: Chat, me: User): JsonObject {
        val mm = c.members[me.id]!!
        val o = if (c.pv) other(c, me) else null
        // A bot's latest reply keyboard stays until a one-time keyboard has been answered.
        val kb = o?.bot?.let { c.msgs.lastOrNull { it.user == o && it.keyboard != null } }
            ?.takeIf { k -> !k.keyboard!!.oneTime || c.msgs.none { it.id > k.id && it.user == me } }?.keyboard
        return obj("status" to "success", "group_id" to c.id, "kind" to if (c.pv) "pv" else "group",
            "name" to (o?.name ?: c.name), "username" to (o?.username ?: c.username), "profile" to (o?.photo ?: c.photo),
            "is_private" to c.pv, "is_channel" to c.channel, "is_bot" to (o?.bot != null), "other_id" to (o?.id ?: 0L),
            "online" to (o != null && o.id != me.id && online(o)), "last_active" to o?.seen?.takeIf { it > 0 }?.let { stamp(it) },
            "member_count" to c.members.size, "can_send" to (refusal(c, me) == null),
            "blockable" to (o != null && o.id != me.id), "blocked_by_me" to (o != null && o.id in me.blocks),
            "blocked_me" to (o != null && me.id in o.blocks), "is_muted" to muted(mm),
            "muted_until" to mm.mutedUntil?.takeIf { muted(mm) && it != Long.MAX_VALUE }?.let { stamp(it) },
            "group_username" to c.username, "is_public" to c.public, "is_owner" to (mm.role == 2),
            "reply_keyboard" to kb?.let { keyboardJson(it) }, "bot_commands" to botCommands(o), "my_id" to me.id)
    }

    fun memberJson(uid: Long, m: Member) = users[uid]!!.let { u ->
        obj("id" to u.id, "username" to u.username, "name" to u.name, "profile" to u.photo, "online" to online(u),
            "is_owner" to (m.role == 2), "is_moderator" to (m.role == 1), "muted" to muted(m),
            "muted_until" to m.mutedUntil?.takeIf { muted(m) && it != Long.MAX_VALUE }?.let { stamp(it) },
            "tag_name" to m.tag?.name, "tag_color" to m.tag?.color, "tag_photo" to m.tag?.photo)
    }
}
