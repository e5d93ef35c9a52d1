package ir.ixtanex.android.utils

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** App-wide error events; GlobalErrorHost collects them and offers to report them. */
object GlobalErrorBus {

    /** [fallbackCode] is the local code shown when the report can't reach the server. */
    data class Event(
        val type: String,
        val message: String,
        val action: String? = null,
        val groupId: Long = 0,
        val stack: String? = null,
        val route: String? = null,
        val context: Map<String, Any?>? = null,
        val fallbackCode: String = newCode(),
    )

    private val flow = MutableSharedFlow<Event>(extraBufferCapacity = 16)
    val events: SharedFlow<Event> = flow

    /** Never suspends; an event is dropped when nobody collects and the buffer is full. */
    fun emit(event: Event) {
        flow.tryEmit(event)
    }

    internal fun newCode(): String = "E" + System.currentTimeMillis().toString(36).uppercase()
}
