/*
 * Loads the group's pending join requests when the dialog opens and again whenever groupId
 * changes. It shows a spinner, an empty message or a lazy list. The requests state goes to
 * JoinRequestsListContent along with busyId, the scope and the repository, so a row can mark
 * itself busy and the list can change after a decision. The dismiss slot gets an empty composable,
 * which leaves only the close button.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.data.repository.JoinRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The group's pending join requests, each approved or rejected in place. */
@Composable
fun JoinRequestsDialog(groupId: Long, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val repo = remember { IxtanexRepository(ctx) }
    val scope = rememberCoroutineScope()
    // null while loading.
    val requests = remember { mutableStateOf<List<JoinRequest>?>(null) }
    val busyId = remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(groupId) { JoinRequestsLoadAction(scope, repo, groupId, requests)() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("درخواست‌های عضویت") },
        text = {
            val list = requests.value
            when {
                list == null -> CircularProgressIndicator()
                // An empty list is told apart from null, so a finished load with no requests shows
                // the message instead of the spinner.
                list.isEmpty() -> Text("درخواست عضویت جدیدی وجود ندارد")
                else -> LazyColumn(content = JoinRequestsListContent(list, busyId, scope, repo, groupId, ctx, requests))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = JoinRequestsCloseLabel) },
        dismissButton = JoinRequestsDismissButton,
    )
}

/**
 * Fetches in the given scope and stores whatever getJoinRequests returns. If it returns null, the
 * dialog goes back to its spinner branch.
 */
internal fun loadJoinRequests(scope: CoroutineScope, repo: IxtanexRepository, groupId: Long, requests: MutableState<List<JoinRequest>?>) {
    scope.launch { requests.value = repo.getJoinRequests(groupId) }
}
