/*
 * Runs the home screen refresh for a resume, handing over the repository, scope, context and all
 * state holders unchanged.
 */
package ir.ixtanex.android.ui.screens.home

import android.content.Context
import androidx.compose.runtime.MutableState
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope

// ─── Data refresh ─────────────────────────────────────────────────────────────
internal suspend fun CoroutineScope.refreshOnResume(
    repository: IxtanexRepository,
    scope: CoroutineScope,
    context: Context,
    isSyncing: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    lastErrorIsNetwork: MutableState<Boolean>,
    chats: MutableState<List<ChatItem>>,
    error: MutableState<String>,
    loading: MutableState<Boolean>
) {
    // The trailing true is the only value this wrapper supplies itself. Every other argument,
    // including the syncing, connection, error, chat and loading states, passes through in order.
    homeScreenRefresh(
        repository,
        scope,
        context,
        isSyncing,
        isConnected,
        lastErrorIsNetwork,
        chats,
        error,
        loading,
        true
    )
}
