// Stand-in for the app's server, for tests and the start run: profile, password, push tokens,
// error reports, end-to-end encryption status (nobody enrolled) and call signalling.
package ir.ixtanex.stub

internal fun StubServer.accountRoutes() {
    post("update_profile_name.php") {
        me.name = hard { s("fullname")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: fail("bad_name") }
        ok("fullname" to me.name)
    }
    post("upload_profile.php") { me.photo = st.store(file ?: fail("no_file"), "profiles"); ok("path" to me.photo) }
    post("change_password.php") {
        if (s("old_password") != me.password) fail("wrong_password")
        me.password = s("new_password")?.takeIf { it.isNotBlank() } ?: fail("empty_password")
        ok()
    }
    // {token, platform} registers a push token, {token, remove: true} drops it.
    post("register_fcm_token.php", csrf = false) {
        val t = s("token")?.takeIf { it.isNotBlank() } ?: fail("no_token")
        if (b("remove")) me.tokens -= t else me.tokens += t
        ok()
    }
    post("report_client_error.php") {
        if (s("message").isNullOrBlank()) fail("no_message")
        val code = "E" + st.next()
        st.errorReports[code] = me.id
        ok("public_code" to code)
    }
    post("support_report.php") {
        val code = s("public_code")?.takeIf { st.errorReports[it] == me.id } ?: fail("not_found")
        ok("public_code" to code, "confirm" to mapOf("email" to me.email))
    }

    // ── end-to-end encryption: only devices enrolled elsewhere (addE2eeDevice); they can be revoked ─────────
    get("e2ee_api.php") {
        when (s("action")) {
            "status" -> ok("user_id" to me.id, "schema_ready" to true, "enrolled" to me.devices.isNotEmpty(), "devices" to me.devices)
            "chat_state" -> chat(l("chat_id")).let { c ->
                ok("chat_id" to c.id, "enabled" to false, "ready" to false, "reason" to "not_enrolled", "epoch" to 0,
                    "is_private" to c.pv, "is_channel" to c.channel, "members" to emptyList<Any>(),
                    "missing" to c.members.keys.map { mapOf("user_id" to it, "username" to st.users[it]!!.username) })
            }
            else -> obj("success" to false, "error" to "unknown_action")
        }
    }
    post("e2ee_api.php") {
        val d = me.devices.firstOrNull { s("action") == "revoke_device" && it["device_id"] == s("device_id") }
        if (d == null) obj("success" to false, "error" to "not_enrolled") else { d["status"] = "revoked"; ok() }
    }

    // ── calls: start / offer / answer / candidate / poll / end / reject, relayed between the two sides ──
    // Signals come as {action: "signal", type, payload} or with the type as the action itself.
    post("webrtc_call.php") {
        st.expireCalls()
        val action = s("action")
        if (action == "start") {
            val c = chat()
            val peer = st.other(c, me)
            if (!c.pv || peer == me || peer.bot != null) fail("not_callable")
            canPost(c)
            if (st.calls.values.any { it.live && (it.caller == peer || it.callee == peer || it.caller == me || it.callee == me) }) fail("busy")
            val call = Call(st.next(), c, me, peer, s("call_type") ?: s("type") ?: "voice", now())
            st.calls[call.id] = call
            return@post ok("call_id" to call.id, "role" to "caller", "call_status" to call.status)
        }
        val call = st.calls[l("call_id")] ?: st.calls.values.lastOrNull { it.live && it.chat.id == l("group_id") && (it.caller == me || it.callee == me) }
            ?: fail("no_call")
        if (me != call.caller && me != call.callee) fail("forbidden")
        val peer = if (me == call.caller) call.callee else call.caller
        when (val a = if (action == "signal") s("type") else action) {
            "poll" -> return@post ok("call_id" to call.id, "call_status" to call.status,
                "signals" to call.queue.remove(me.id).orEmpty(), "peer" to st.userJson(peer))
            "accept" -> if (me == call.callee && call.status == "ringing") call.status = "active"
            "end", "reject" -> if (call.live) call.status = if (a == "reject" && me == call.callee && call.status == "ringing") "rejected" else "ended"
            "offer", "answer", "candidate" -> {
                if (!call.live) fail("call_ended")
                if (a == "answer" && me == call.callee) call.status = "active"
                call.queue.getOrPut(peer.id) { ArrayList() } += obj("id" to st.next(), "type" to a, "payload" to s("payload").orEmpty(), "from_id" to me.id)
            }
            else -> fail("bad_action")
        }
        ok("call_id" to call.id, "call_status" to call.status)
    }
    get("get_incoming_calls.php") {
        st.expireCalls()
        ok("calls" to st.calls.values.filter { it.callee == me && it.status == "ringing" }.map {
            obj("call_id" to it.id, "group_id" to it.chat.id, "call_type" to it.type, "status" to it.status,
                "created_at" to stamp(it.at), "peer" to st.userJson(it.caller))
        })
    }
}
