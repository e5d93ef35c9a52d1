/*
 * Renders the invite-link card for one group, with the link and loading flag held in caller-owned
 * MutableState so they persist across recomposition and are shared with the caller. Create runs
 * repository.createInviteLink in the supplied coroutine scope, toggles inviteLoading around it and
 * stores the second element of the returned pair as the link. Both the link text and the copy
 * button put the link on the clipboard. Revoke calls revokeInviteLink and on success clears the
 * link, which brings back the placeholder and hides copy and revoke.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun InviteLinkCardContent(
    inviteLink: MutableState<String?>,
    clipboard: ClipboardManager,
    context: Context,
    coroutineScope: CoroutineScope,
    inviteLoading: MutableState<Boolean>,
    repository: IxtanexRepository,
    groupId: Long
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "لینک دعوت",
            style = MaterialTheme.typography.titleSmall
        )
        // Null and blank strings are treated alike, so an empty link shows the placeholder text
        // instead of an empty clickable line.
        val link = inviteLink.value
        if (!link.isNullOrBlank()) {
            Text(
                text = inviteLink.value!!,
                modifier = Modifier.clickable {
                    // Tapping the link copies it
                    clipboard.setText(AnnotatedString(inviteLink.value!!))
                    Toast.makeText(context, "کپی شد", Toast.LENGTH_SHORT).show()
                },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Text(
                text = "هنوز لینکی ساخته نشده",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Button(
                onClick = {
                    coroutineScope.launch {
                        // The flag is raised before the suspend call and lowered right after it,
                        // whatever the result, so the button stays disabled only while the request
                        // is in flight.
                        inviteLoading.value = true
                        // Only the second component of the returned pair is kept; a null pair or a
                        // null second component both lead to the error toast and leave any
                        // existing link unchanged.
                        val created = repository.createInviteLink(groupId)?.second
                        inviteLoading.value = false
                        if (created != null) {
                            inviteLink.value = created
                        } else {
                            Toast.makeText(context, "خطا", Toast.LENGTH_SHORT).show()
                        }
                    }
                },
                enabled = !inviteLoading.value
            ) {
                // While the flag is true the button is disabled and shows a small spinner in place
                // of its label, so repeated taps cannot start overlapping create requests.
                if (inviteLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(text = "ایجاد")
                }
            }
            // Copy and revoke are only offered once a link exists
            if (!inviteLink.value.isNullOrBlank()) {
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(inviteLink.value!!))
                        Toast.makeText(context, "کپی شد", Toast.LENGTH_SHORT).show()
                    }
                ) {
                    Text(text = "کپی")
                }
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // Revoke has no loading state of its own; a false result keeps the
                            // current link and only shows the error toast.
                            if (repository.revokeInviteLink(groupId)) {
                                // Clearing the state recomposes the card into its no-link form,
                                // removing the copy and revoke buttons.
                                inviteLink.value = null
                                Toast.makeText(context, "حذف شد", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "خطا", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                ) {
                    Text(text = "حذف")
                }
            }
        }
    }
}
