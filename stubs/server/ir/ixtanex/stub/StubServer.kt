// Stand-in for the app's server (the real one can't be had), for tests and the start run: a small
// in-memory messenger server on 127.0.0.1 that answers the app's endpoints (IxtanexApi) in the
// shapes its parsing code reads, with PHP-style sessions (PHPSESSID cookie + CSRF token).
package ir.ixtanex.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import okhttp3.MultipartReader
import okio.Buffer

internal class Session(val id: String, val csrf: String) { var user = 0L }

internal class Out(val code: Int, val type: String, val body: ByteArray, val location: String? = null)
internal fun json(o: JsonElement, code: Int = 200) = Out(code, "application/json; charset=utf-8", o.toString().toByteArray())
internal fun html(s: String, code: Int = 200) = Out(code, "text/html; charset=utf-8", s.toByteArray())
internal fun redirect(to: String) = Out(302, "text/html; charset=utf-8", ByteArray(0), to)
internal fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
internal fun alert(kind: String, text: String) =
    html("<!DOCTYPE html><html><body><div class=\"alert alert-$kind\"><span>${esc(text)}</span></div></body></html>")

/** One request: query, form / multipart / JSON body fields, uploaded files and the session. */
internal class Req(val st: State, val method: String, val path: String, val base: String, val headers: Map<String, String>,
    val query: Map<String, String>, val form: Map<String, String>, val json: JsonObject?, val files: Map<String, Upload>) {
    var session: Session? = null
    var newCookie: String? = null
    lateinit var me: User
    fun el(k: String): JsonElement? = json?.get(k)?.takeUnless { it.isJsonNull }
    fun s(k: String): String? = query[k] ?: form[k] ?: el(k)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun l(k: String): Long = s(k)?.trim()?.toBigDecimalOrNull()?.toLong() ?: 0L
    fun b(k: String) = s(k) in setOf("true", "1", "on")
    val file get() = files.values.firstOrNull()
}

internal class Route(val csrf: Boolean, val page: Boolean, val fn: Req.() -> Any)

class StubServer {
    internal val st = State()
    private val sessions = HashMap<String, Session>()
    internal val routes = HashMap<String, Route>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private val rnd = SecureRandom()

    init {
        messageRoutes(); groupRoutes(); accountRoutes()
        placeholder("profiles/default.png", 0x9E9E9E); placeholder("assets/verified_tick.png", 0x1E88E5)
        placeholder("assets/green_tick.png", 0x43A047)
    }

    /** A GET endpoint that needs a logged-in session; [page] endpoints answer refusals with an alert page. */
    internal fun get(path: String, page: Boolean = false, fn: Req.() -> Any) { routes["GET $path"] = Route(false, page, fn) }
    /** A POST endpoint that needs a logged-in session and, unless [csrf] is false, its CSRF token. */
    internal fun post(path: String, csrf: Boolean = true, page: Boolean = false, fn: Req.() -> Any) { routes["POST $path"] = Route(csrf, page, fn) }

    internal fun token(n: Int = 32) = (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789"[rnd.nextInt(36)] }.joinToString("")

    /** Starts on 127.0.0.1 ([port] 0 = any free port) and returns the base URL, e.g. "http://127.0.0.1:43125/". */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.createContext("/") { handle(it) }
        s.start()
        http = s
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow(); http = null
    }

    // ── seeding (tests and the start run) ─────────────────────────────────────

    fun addUser(username: String, password: String, fullName: String = username, email: String = "$username@example.test"): Long =
        synchronized(st) { st.addUser(username, password, fullName, email).id }

    /** A bot user: [commands] maps "/command" to its description; [replies] maps a text it is sent (command,
     *  keyboard button) or an inline button's callback data to what it answers. It can't log in. */
    fun addBot(username: String, commands: Map<String, String>, replies: Map<String, BotReply> = emptyMap()): Long =
        synchronized(st) { st.addUser(username, "", username, "$username@example.test", Bot(commands, replies)).id }

    /** A group (or channel) owned by [ownerId] with [memberIds] as plain members; returns its chat id. */
    fun addGroup(ownerId: Long, name: String, memberIds: List<Long> = emptyList(), channel: Boolean = false,
        public: Boolean = false, username: String? = null): Long = synchronized(st) {
        st.group(st.users.getValue(ownerId), name, channel).also { c ->
            memberIds.forEach { c.members[it] = Member() }
            c.public = public; c.username = username
        }.id
    }

    /** The private chat between two users (created when missing); returns its chat id. */
    fun pv(userA: Long, userB: Long): Long = synchronized(st) { st.pv(st.users.getValue(userA), st.users.getValue(userB)).id }

    /** Publishes an app update: `app/version.txt` holds [version], `app/ixtanex-<version>.apk` the package [apk]. */
    fun setAppUpdate(version: String, apk: ByteArray) = synchronized(st) {
        st.media.keys.removeAll { it.startsWith("app/") }
        st.media["app/version.txt"] = Upload("version.txt", "text/plain; charset=utf-8", "$version\n".toByteArray())
        st.media["app/ixtanex-$version.apk"] = Upload("ixtanex-$version.apk", "application/vnd.android.package-archive", apk)
    }

    /** Posts [text] as [userId] in chat [chatId]; returns the message id. */
    fun send(chatId: Long, userId: Long, text: String): Long =
        synchronized(st) { st.post(st.chats.getValue(chatId), st.users.getValue(userId), text).id }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private fun placeholder(path: String, rgb: Int) {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) img.setRGB(x, y, rgb)
        st.media[path] = Upload(path, "image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }

    private fun handle(ex: HttpExchange) {
        try {
            val r = try { parse(ex) } catch (e: Exception) { null }
            val out = if (r == null) json(obj("status" to "error", "error" to "bad_request"), 400) else try {
                synchronized(st) { dispatch(r) }
            } catch (e: Exception) {
                json(obj("status" to "error", "error" to "server_error"), 500)
            }
            r?.newCookie?.let { ex.responseHeaders.add("Set-Cookie", "PHPSESSID=$it; Path=/; HttpOnly") }
            out.location?.let { ex.responseHeaders.add("Location", it) }
            ex.responseHeaders.add("Content-Type", out.type)
            ex.sendResponseHeaders(out.code, if (out.body.isEmpty()) -1 else out.body.size.toLong())
            if (out.body.isNotEmpty()) ex.responseBody.write(out.body)
        } finally {
            ex.close()
        }
    }

    private fun decode(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun parse(ex: HttpExchange): Req {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val bytes = ex.requestBody.readBytes()
        val form = HashMap<String, String>()
        val files = HashMap<String, Upload>()
        var json: JsonObject? = null
        when {
            type.startsWith("application/x-www-form-urlencoded") -> form += decode(String(bytes))
            type.startsWith("multipart/") -> MultipartReader(Buffer().write(bytes), type.substringAfter("boundary=").trim('"')).use { mr ->
                while (true) {
                    val part = mr.nextPart() ?: break
                    val cd = part.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""\bname="([^"]*)"""").find(cd)?.groupValues?.get(1) ?: continue
                    val filename = Regex("""filename="([^"]*)"""").find(cd)?.groupValues?.get(1)
                    val data = part.body.readByteArray()
                    if (filename == null) form[name] = String(data)
                    else files[name] = Upload(filename, part.headers["Content-Type"]
                        ?: URLConnection.guessContentTypeFromName(filename) ?: "application/octet-stream", data)
                }
            }
            type.contains("json") && bytes.isNotEmpty() -> json = JsonParser.parseString(String(bytes)).takeIf { it.isJsonObject }?.asJsonObject
        }
        val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
        val base = "http://${headers["host"] ?: "127.0.0.1"}/"
        return Req(st, ex.requestMethod, ex.requestURI.rawPath.removePrefix("/"), base, headers, decode(ex.requestURI.rawQuery), form, json, files)
    }

    private fun session(r: Req): Session = r.session ?: Session(token(), token()).also {
        sessions[it.id] = it; r.session = it; r.newCookie = it.id
    }

    private fun dispatch(r: Req): Out {
        r.session = sessions[r.headers["cookie"]?.let { Regex("""PHPSESSID=([A-Za-z0-9]+)""").find(it)?.groupValues?.get(1) }]
        st.deliverDue()
        val user = r.session?.let { st.users[it.user] }
        when ("${r.method} ${r.path}") {
            "GET " -> return if (user == null) redirect("login") else html(home(session(r), user))
            "GET login" -> return html(page("ورود", "login", session(r).csrf, null))
            "POST login" -> return login(r, session(r))
            "POST register" -> return register(r, session(r))
            "GET logout" -> { r.session?.let { sessions.remove(it.id) }; return redirect("login") }
        }
        val route = routes["${r.method} ${r.path}"]
        if (route == null) {
            st.media[r.path]?.let { return Out(200, it.type, it.bytes) }
            return if (r.path.endsWith(".php")) json(obj("status" to "error", "error" to "not_found"), 404) else html("<html>404</html>", 404)
        }
        // Without a session a PHP page sends the browser to the login page; the app's guard reads that as not_logged_in.
        if (user == null) return redirect("login")
        r.me = user
        user.seen = now()
        if (route.csrf && (r.headers["x-csrf-token"] ?: r.s("csrf_token")) != r.session!!.csrf)
            return json(obj("status" to "error", "error" to "invalid_token"), 403)
        return try {
            when (val res = route.fn(r)) {
                is Out -> res
                is JsonElement -> json(res)
                else -> html(res.toString())
            }
        } catch (f: Fail) {
            if (route.page) alert("danger", f.code).let { Out(if (f.http == 200) 200 else f.http, it.type, it.body) }
            else json(obj("status" to "error", "error" to f.code), f.http)
        }
    }

    // ── pages: login, register, home ───────────────────────────────────────────

    private fun page(title: String, action: String, csrf: String, error: String?) = """<!DOCTYPE html>
<html lang="fa" dir="rtl"><head><meta charset="utf-8"><title>$title</title></head><body>
${error?.let { "<div class=\"alert alert-danger\">${esc(it)}</div>" }.orEmpty()}
<form method="post" action="$action"><input type="hidden" name="csrf_token" value="$csrf">
<input name="username"><input type="password" name="password"><button type="submit">$title</button></form>
<a href="login">ورود</a> <a href="register">ثبت‌نام</a></body></html>"""

    private fun login(r: Req, s: Session): Out {
        if (r.s("csrf_token") != s.csrf) return html(page("ورود", "login", s.csrf, "توکن امنیتی نامعتبر است"))
        val u = r.st.byName(r.s("username"))?.takeIf { it.bot == null && it.password == r.s("password") }
            ?: return html(page("ورود", "login", s.csrf, "نام کاربری یا کلمه عبور نادرست است"))
        s.user = u.id
        u.seen = now()
        return redirect("/")
    }

    private fun register(r: Req, s: Session): Out {
        val f = listOf("username", "email", "fullname", "password", "password_confirm").map { r.s(it)?.trim().orEmpty() }
        val error = when {
            r.s("csrf_token") != s.csrf -> "توکن امنیتی نامعتبر است"
            f.any { it.isEmpty() } || r.s("terms_agreement").isNullOrBlank() -> "همهٔ فیلدها لازم است"
            !f[0].matches(Regex("[A-Za-z0-9_]{3,32}")) -> "نام کاربری نامعتبر است"
            !f[1].contains('@') -> "ایمیل نامعتبر است"
            r.s("password") != r.s("password_confirm") -> "رمز عبور و تکرار آن یکسان نیستند"
            st.byName(f[0]) != null || st.groupByName(f[0]) != null || st.users.values.any { it.email.equals(f[1], true) } ->
                "این نام کاربری یا ایمیل قبلا ثبت شده است"
            else -> null
        }
        if (error != null) return html(page("ثبت‌نام", "register", s.csrf, error))
        s.user = st.addUser(f[0], r.s("password")!!, f[2], f[1]).id
        return redirect("/")
    }

    /** The home page: what getAccountInfo scrapes, the CSRF token and the words login() looks for. */
    private fun home(s: Session, u: User) = """<!DOCTYPE html>
<html lang="fa" dir="rtl"><head><meta charset="utf-8"><title>گفتگوها</title></head><body>
<input type="hidden" name="csrf_token" value="${s.csrf}">
<div class="dash"><img class="dash-avatar" src="${esc(u.photo ?: "profiles/default.png")}">
<span class="dash-username">${esc(u.username)}</span>
<span class="dash-fullname">${esc(u.name)}</span>
<div><i class="fa fa-envelope"></i> <span>${esc(u.email)}</span></div>
<a href="logout">خروج</a></div></body></html>"""
}

/** Standalone: `--port N` (default 8080), `--user name:pass` and `--bot name:/cmd=reply,/cmd2=reply2`, each repeatable,
 *  and `--app-update VERSION` (an update package of placeholder bytes). */
fun main(args: Array<String>) {
    val server = StubServer()
    var port = 8080
    val it = args.iterator()
    while (it.hasNext()) when (it.next()) {
        "--port" -> port = it.next().toInt()
        "--user" -> it.next().split(":", limit = 2).let { (n, p) -> server.addUser(n, p) }
        "--app-update" -> server.setAppUpdate(it.next(), ByteArray(64 * 1024) { i -> i.toByte() })
        "--bot" -> it.next().split(":", limit = 2).let { (n, spec) ->
            val cmds = spec.split(",").filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
            server.addBot(n, cmds, cmds.mapValues { (_, v) -> BotReply(v) })
        }
    }
    println("Stub server (a stand-in for the app's server) listening at ${server.start(port)}")
    Thread.currentThread().join()
}
