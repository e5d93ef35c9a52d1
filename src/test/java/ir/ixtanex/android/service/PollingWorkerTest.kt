package ir.ixtanex.android.service

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import ir.ixtanex.android.StartRun
import ir.ixtanex.android.data.api.ApiClient
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.logIn
import ir.ixtanex.android.mainActivityRule
import ir.ixtanex.android.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PollingWorkerTest {
    private var demo = 0L
    private var sara = 0L
    private val run = StartRun {
        demo = addUser("demo", "demo1234", "کاربر نمونه")
        sara = addUser("sara", "x", "سارا")
        send(pv(demo, sara), sara, "سلام! خوش آمدی")
    }
    private val compose = mainActivityRule()

    @get:Rule val rules = run.around(compose)

    /**
     * Logging in schedules the polling work; one run, in a process whose cookie jar is empty, restores
     * the session and notifies the unread chat; logging out cancels the schedule.
     */
    @Test
    fun loginSchedulesAndOneRunNotifiesTheUnreadChat() {
        // Robolectric keeps WorkManager's singleton across tests, bound to an earlier test's application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(run.context, Configuration.Builder().build()))
        val wm = WorkManager.getInstance(run.context)
        compose.logIn("demo", "demo1234")
        compose.waitForText("سلام! خوش آمدی")
        fun scheduled() = wm.getWorkInfosForUniqueWork("ixtanex_poll").get().single().state
        compose.waitUntil(10_000) { scheduled() == WorkInfo.State.ENQUEUED }

        ApiClient.clearCookies()
        val once = OneTimeWorkRequestBuilder<PollingWorker>().build()
        wm.enqueue(once)
        // WorkManager calls startWork on the main thread: its queue is run while waiting.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); wm.getWorkInfoById(once.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(once.id).get()!!.state)
        val n = shadowOf(run.context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("سارا" to "سلام! خوش آمدی", n.extras.getString(Notification.EXTRA_TITLE) to n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        runBlocking { IxtanexRepository(run.context).logout() }
        compose.waitUntil(10_000) { scheduled() == WorkInfo.State.CANCELLED }
    }
}
