package ir.ixtanex.android.data.model

import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatPreviewCacheTest {

    /** The chat list is cached as Gson JSON (CachedChat) and read back on the next start. */
    @Test
    fun chatPreviewSurvivesTheCacheRoundTrip() {
        val gson = GsonBuilder().setLenient().create()
        val row = ChatPreview(
            id = 7, kind = "pv", name = "Bob", isVerified = 1, online = true, unread = 3,
            prev = Preview(42, "hi", "12:00", envelope = null), badgeName = "gold",
        )
        val back = gson.fromJson(gson.toJson(row), ChatPreview::class.java)
        assertEquals(row, back)
        assertEquals(42L, back.lastMessageId)
    }
}
