/*
 * Exercises IxtanexRepository against a StubServer started for each test, with the base-URL
 * setting pointed at that server and the shared cookie jar emptied in setUp. Each test logs alice
 * in through loggedIn, changes something on the server or client side, and then checks what the
 * repository returns and what it leaves in the saved settings. Clearing ApiClient's cookies stands
 * for the server forgetting this client's session. Saving an unreachable base URL and then the
 * real one again stands for going offline and coming back.
 */
package ir.ixtanex.android.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.local.PreferencesManager
import ir.ixtanex.stub.StubServer
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository as the app uses it, IxtanexRepository(ctx), against the stub server. */
@RunWith(RobolectricTestRunner::class)
class IxtanexRepositoryTest {
    private val server = StubServer()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesManager(ctx)
    private lateinit var base: String
    private var alice = 0L
    private var bob = 0L

    @Before
    fun setUp() = runBlocking {
        base = server.start(0)
        alice = server.addUser("alice", "secret-1")
        bob = server.addUser("bob", "secret-2")
        // Each test starts with no session cookie, so only the logins in the tests give alice a
        // session.
        ApiClient.clearCookies()
        prefs.setBaseUrl(base)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Builds a repository with the given onExpired callback and fails the test at once unless
     * alice's login succeeds; remember is passed through as login's third argument.
     */
    private suspend fun loggedIn(remember: Boolean = true, onExpired: (() -> Unit)? = null) =
        IxtanexRepository(ctx, onExpired).also { assertTrue(it.login("alice", "secret-1", remember).isSuccess) }

    /**
     * Takes the content of every message in gid from a single poll call with the arguments as
     * given; the !! fails the test if poll returns null.
     */
    private suspend fun IxtanexRepository.messagesIn(gid: Long): List<String> =
        poll(gid, 0, 0, "", "", 0)!!.getAsJsonArray("newMessages").map { it.asJsonObject.get("content").asString }

    @Test
    fun silentReloginKeepsTheSession() = runBlocking {
        var expired = false
        // expired records whether the repository called onExpired.
        val repo = loggedIn(remember = true) { expired = true }
        server.addGroup(alice, "Mine")
        ApiClient.clearCookies() // the server no longer knows this client's session

        // With a remembered password, getChats after the lost cookie must still return the
        // server's group, must not call onExpired and must keep the saved session.
        assertEquals(listOf("Mine"), repo.getChats()?.map { it.name })
        assertFalse(expired)
        assertNotNull(prefs.getSession())
    }

    @Test
    fun authFailureWithoutRememberedPasswordExpiresTheSession() = runBlocking {
        var expired = false
        val repo = loggedIn(remember = false) { expired = true }
        ApiClient.clearCookies()

        // Without a remembered password, the same lost cookie makes getChats return null, call
        // onExpired and remove the saved session.
        assertNull(repo.getChats())
        assertTrue(expired)
        assertNull(prefs.getSession())
    }

    @Test
    fun incrementalChatListKeepsRowsAndTakesNewerPreviews() = runBlocking {
        val repo = loggedIn()
        val a = server.addGroup(bob, "A", listOf(alice))
        val b = server.addGroup(bob, "B", listOf(alice))
        server.send(a, bob, "a1")
        server.send(b, bob, "b1")
        // The newest message comes first: b1 was sent after a1, so b is listed before a.
        assertEquals(listOf(b, a), repo.getChats()!!.map { it.id })

        server.send(a, bob, "a2")
        val c = server.addGroup(bob, "C", listOf(alice))
        val list = repo.getChats()!!
        // After a2 is sent and C is created, the order must be a, b, c: a rises to the top, b
        // keeps its row, and the new group C, which has no message, comes last with an empty
        // preview; a shows 2 unread (a1 and a2), and the cache must hold this same list.
        assertEquals(listOf(a, b, c), list.map { it.id })
        assertEquals(listOf("a2", "b1", ""), list.map { it.prev?.content })
        assertEquals(2, list.first().unread)
        assertEquals(list, repo.getCachedChats())
    }

    @Test
    fun offlineMessageIsQueuedOnceAndFlushedOnTheSavedServer() = runBlocking {
        loggedIn()
        val team = server.addGroup(alice, "Team")
        // The socket takes a free port and is closed when use returns, so the host from base
        // combined with that port gives a URL that has no server behind it.
        val dead = ServerSocket(0).use { base.substringBeforeLast(':') + ":" + it.localPort + "/" }
        prefs.setBaseUrl(dead)
        // Each repository here is built only after the base-URL setting it should use has been
        // saved.
        val offline = IxtanexRepository(ctx)
        assertTrue(offline.sendMessage(team, "queued").isFailure)
        offline.flushOutbox() // still offline: the row stays, and only once

        prefs.setBaseUrl(base)
        val online = IxtanexRepository(ctx)
        val sent = ArrayList<Long>()
        // The callback receives the group id of each message that is sent, so the first flush must
        // send exactly one row, for team.
        online.flushOutbox { gid, _ -> sent += gid }
        assertEquals(listOf(team), sent)
        // A second flush must send nothing more, and the server must hold "queued" exactly once in
        // team.
        online.flushOutbox { gid, _ -> sent += gid }
        assertEquals(listOf("queued"), online.messagesIn(team))
        assertEquals(listOf(team), sent)
    }
}
