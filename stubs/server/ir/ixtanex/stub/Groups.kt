// Stand-in for the app's server, for tests and the start run: groups and channels (roles, mutes,
// bans, tags, invite links, join requests), private chats, user search and blocking.
package ir.ixtanex.stub

/** A group the caller moderates (owner or moderator; [owner] = the owner only). */
private fun Req.admin(c: Chat, owner: Boolean = false): Chat = c.also { if (c.pv || role(c) < (if (owner) 2 else 1)) fail("forbidden") }

/** The member the caller acts on (user_id): only someone of a lower role. */
private fun Req.target(c: Chat, owner: Boolean = false): Member {
    val t = c.members[l("user_id")] ?: fail("not_member")
    if (c.pv || role(c) <= t.role || (owner && role(c) < 2)) fail("forbidden")
    return t
}

private fun Req.join(c: Chat): Long {
    if (me.id in c.banned) fail("banned")
    c.members.getOrPut(me.id) { Member() }
    return c.id
}

internal fun <T> hard(block: () -> T): T = try { block() } catch (f: Fail) { fail(f.code, 400) }

private val handle = Regex("[A-Za-z0-9_]{3,32}")

internal fun StubServer.groupRoutes() {
    post("create_group.php") {
        val name = s("group_name")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: fail("bad_name")
        ok("group_id" to st.group(me, name, s("type") == "channel").id)
    }
    // The app reads only the HTTP status of these two, so their refusals are 400s.
    post("delete_group.php") { hard { admin(chat(), owner = true).let { st.chats.remove(it.id) } }; ok() }
    post("left_group.php") {
        val c = hard { chat().also { if (it.pv || role(it) == 2) fail("owner_cannot_leave") } }
        c.members.remove(me.id)
        ok()
    }
    // A private chat goes for both sides; a group is deleted by its owner and left by anyone else.
    post("delete_chat.php") {
        val c = chat(l("chat_id"))
        if (c.pv || role(c) == 2) st.chats.remove(c.id) else c.members.remove(me.id)
        ok()
    }
    post("update_group_name.php") {
        val c = admin(chat())
        c.name = s("name")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: fail("bad_name")
        ok("name" to c.name)
    }
    post("toggle_public.php") { admin(chat(), owner = true).let { it.public = !it.public; ok("public" to if (it.public) 1 else 0) } }
    // Users and groups share one name space; an empty name removes it.
    post("set_group_username.php") {
        val c = admin(chat())
        val u = s("username")?.trim()?.removePrefix("@").orEmpty()
        if (u.isNotEmpty() && !u.matches(handle)) fail("bad_username")
        if (u.isNotEmpty() && (st.byName(u) != null || st.groupByName(u)?.takeIf { it != c } != null)) fail("username_taken")
        c.username = u.ifEmpty { null }
        ok("username" to c.username)
    }
    post("upload_group_photo.php") { admin(chat()).let { it.photo = st.store(file ?: fail("no_file"), "profiles"); ok("path" to it.photo) } }

    // ── members ─────────────────────────────────────────────────────────────
    get("get_members.php") {
        val c = chat()
        ok("members" to c.members.map { (id, m) -> st.memberJson(id, m) }, "is_channel" to c.channel,
            "can_restrict" to (!c.pv && role(c) >= 1), "can_manage_tags" to (!c.pv && role(c) >= 1),
            "tags" to c.members.values.mapNotNull { it.tag }.map { mapOf("id" to it.id, "group_id" to c.id, "name" to it.name, "color" to it.color, "photo" to it.photo) })
    }
    post("kick_member.php") { chat().let { c -> target(c); c.members.remove(l("user_id")) }; ok() }
    post("set_moderator.php") { target(chat(), owner = true).role = if (b("moderator")) 1 else 0; ok() }
    // action: mute (minutes, none = until unmuted), unmute, ban (removes and keeps out), unban.
    post("moderate_member.php") {
        val c = chat()
        val uid = l("user_id")
        when (s("action")) {
            "mute" -> target(c).mutedUntil = l("minutes").takeIf { it > 0 }?.let { now() + it * 60_000 } ?: Long.MAX_VALUE
            "unmute" -> target(c).mutedUntil = null
            "ban" -> { target(c); c.members.remove(uid); c.banned += uid }
            "unban" -> { admin(c); c.banned -= uid }
            else -> fail("bad_action")
        }
        ok()
    }
    // JSON {action set|remove, group_id, user_id, name, color} or multipart with a photo / remove_photo.
    post("manage_member_tags.php") {
        val c = admin(chat())
        val m = c.members[l("user_id")] ?: fail("not_member")
        if (s("action") == "remove") m.tag = null
        else {
            val name = s("name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail("empty_name")
            val tag = m.tag ?: Tag(st.next(), name, null).also { m.tag = it }
            tag.name = name
            tag.color = s("color")
            if (b("remove_photo")) tag.photo = null
            file?.let { tag.photo = st.store(it, "tags") }
        }
        ok("tag" to m.tag?.let { mapOf("id" to it.id, "group_id" to c.id, "name" to it.name, "color" to it.color, "photo" to it.photo) })
    }

    // ── invites and joining ─────────────────────────────────────────────────────
    val inviteLink: Req.() -> Any = {
        val c = admin(chat())
        when (s("action")) {
            "create" -> c.invite = token(16)
            "revoke" -> c.invite = null
        }
        ok("token" to c.invite, "link" to c.invite?.let { "${base}join.php?token=$it" })
    }
    get("invite_link.php", fn = inviteLink)
    post("invite_link.php", fn = inviteLink)
    post("invite_user.php", page = true) {
        val c = admin(chat())
        val u = st.users[l("user_id")] ?: fail("user_not_found")
        when {
            u.id in c.members -> alert("success", "این کاربر قبلاً به گروه اضافه شده است")
            u.id in c.banned -> fail("banned")
            else -> { c.members[u.id] = Member(); alert("success", "${u.name} با موفقیت به گروه اضافه شد") }
        }
    }
    get("join.php") { ok("group_id" to join(st.chats.values.firstOrNull { it.invite != null && it.invite == s("token") } ?: fail("invalid_invite"))) }
    // Only public groups are joined directly; a private one takes a join request.
    post("join_group.php") {
        val c = (st.chats[l("group_id")]?.takeIf { !it.pv } ?: st.groupByName(s("username")?.removePrefix("@"))) ?: fail("not_found")
        if (!c.public && me.id !in c.members) fail("private_group")
        ok("group_id" to join(c))
    }
    post("request_join.php", page = true) {
        val c = st.chats[l("group_id")]?.takeIf { !it.pv } ?: fail("not_found")
        when {
            me.id in c.members -> alert("success", "شما عضو این گروه هستید")
            c.public -> { join(c); alert("success", "با موفقیت عضو گروه شدید") }
            me.id in c.banned -> fail("banned")
            else -> {
                if (c.requests.values.none { it.first == me.id }) c.requests[st.next()] = me.id to stamp()
                alert("success", "درخواست عضویت شما ثبت شد و در حال بررسی است")
            }
        }
    }
    get("get_group_preview.php") {
        val c = (st.chats[l("group_id")]?.takeIf { !it.pv } ?: st.groupByName(s("username"))) ?: fail("not_found")
        ok("group" to obj("id" to c.id, "name" to c.name, "username" to c.username, "profile" to c.photo, "is_verified" to false,
            "is_channel" to c.channel, "is_public" to c.public, "member_count" to c.members.size, "is_member" to (me.id in c.members)))
    }
    get("manage_requests.php", page = true) {
        val c = admin(chat())
        html("<!DOCTYPE html><html><body>" + (if (c.requests.isEmpty()) "<p>درخواست عضویت جدیدی وجود ندارد</p>" else
            c.requests.entries.joinToString("") { (rid, r) ->
                "<form method=\"post\"><input type=\"hidden\" name=\"request_id\" value=\"$rid\">" +
                    "<div class=\"request-user\">${esc(st.users[r.first]?.username)}</div><div class=\"request-time\">${r.second}</div></form>"
            }) + "</body></html>")
    }
    post("manage_requests.php", page = true) {
        val c = admin(chat())
        val (uid, _) = c.requests.remove(l("request_id")) ?: fail("not_found")
        if (s("action") == "approved" && uid !in c.banned) c.members.getOrPut(uid) { Member() }
        alert("success", if (s("action") == "approved") "درخواست پذیرفته شد" else "درخواست رد شد")
    }

    // ── users and private chats ─────────────────────────────────────────────────
    get("search_users.php") {
        val q = s("q").orEmpty().trim().removePrefix("@")
        if (q.length < 2) fail("short_query")
        ok("users" to st.users.values.filter { it != me && (it.username.contains(q, true) || it.name.contains(q, true)) }.take(30).map { st.userJson(it) })
    }
    get("api_resolve.php") {
        val n = s("username")?.removePrefix("@")
        st.byName(n)?.let { return@get ok("type" to "user", "id" to it.id) }
        ok("type" to "group", "id" to (st.groupByName(n) ?: fail("not_found")).id)
    }
    val startPv: Req.() -> Any = {
        val u = st.users[l("user_id")] ?: st.byName(s("username")?.removePrefix("@")) ?: fail("not_found")
        ok("chat_id" to st.pv(me, u).id)
    }
    get("api_start_pv.php", fn = startPv)
    post("start_pv.php", fn = startPv)
    post("block_user.php") {
        val u = st.users[l("user_id")]?.takeIf { it != me } ?: fail("not_found")
        if (s("action") == "block") me.blocks += u.id else me.blocks -= u.id
        ok("blocked" to (u.id in me.blocks))
    }
}
