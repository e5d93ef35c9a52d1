package ir.ixtanex.android.ui.screens.group

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.repository.IxtanexRepository
import ir.ixtanex.android.data.repository.JoinRequest
import kotlinx.coroutines.CoroutineScope

// ── Join request item ─────────────────────────────────────────────────────────

internal class JoinRequestsListContent(
    private val list: List<JoinRequest>,
    private val busyId: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val repo: IxtanexRepository,
    private val groupId: Long,
    private val ctx: Context,
    private val requests: MutableState<List<JoinRequest>?>,
) : (LazyListScope) -> Unit {
    /**
     * Used as a LazyList content lambda. Each join request becomes one row with two actions, and
     * each action gets the shared busy-id and list state.
     */
    override fun invoke(lazyListScope: LazyListScope) {
            lazyListScope.items(
                items = list,
                key = JoinRequestKey
            ) { req ->
                Row(
                    modifier          = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.PersonOutline,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(Modifier.width(10.dp))
                    // Weight takes the leftover width, so the buttons stay at the row's end even
                    // with long usernames.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(req.username, style = MaterialTheme.typography.titleSmall)
                        // A blank or whitespace-only createdAt hides the second line entirely.
                        if (req.createdAt.isNotBlank())
                            Text(
                                req.createdAt,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                    }

                    // While busyId holds this request's id, the row shows a spinner
                    // instead of both buttons, so no second call can start for it. The state holds
                    // a single id, so only one row shows as busy at a time.
                    if (busyId.value == req.id) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        TextButton(onClick = ApproveJoinRequestAction(req, scope, busyId, repo, groupId, ctx, requests)) {
                            Text("تأیید")
                        }
                        TextButton(onClick = RejectJoinRequestAction(req, scope, busyId, repo, groupId, ctx, requests)) {
                            Text("رد", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                HorizontalDivider()
            }
    }
}

/**
 * Rows are keyed by request id so each row keeps its state when an entry leaves the requests list.
 * Ids must be unique within the list, because duplicate keys make the lazy list throw.
 */
private val JoinRequestKey = { req: JoinRequest -> req.id }
