/*
 * Renders the chat screen's top-bar actions. Group chats get a settings button. Private chats get
 * an overflow menu with block/unblock and delete entries. Every flag is a MutableState owned by
 * the caller, so changes made here show up in the caller and the other way round. While a
 * setBlocked request runs in scope, blockBusy disables the menu button, keeps the menu from being
 * dismissed and shows a spinner on the block item. Delete does not delete anything here: it only
 * raises showDeleteConfirm.
 */
package ir.ixtanex.android.ui.screens.group

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.ixtanex.android.data.repository.IxtanexRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.TopBarActions(
    isPv: Boolean,
    onOpenSettings: (() -> Unit)?,
    showPvMenu: MutableState<Boolean>,
    blockBusy: MutableState<Boolean>,
    blockable: MutableState<Boolean>,
    otherId: MutableState<Long>,
    blockedByMe: MutableState<Boolean>,
    scope: CoroutineScope,
    repo: IxtanexRepository,
    ctx: Context,
    showDeleteConfirm: MutableState<Boolean>,
) {
    // The settings button shows only outside private chats, and only when a callback is supplied.
    // A null onOpenSettings shows nothing.
    if (!isPv) {
        onOpenSettings?.let { open ->
            IconButton(onClick = open) { Icon(Icons.Default.Settings, "تنظیمات") }
        }
    }
    if (isPv) {
        Box(Modifier) {
            // Disabled while a block request is in flight, so the menu cannot be reopened during
            // the request.
            IconButton(onClick = { showPvMenu.value = true }, enabled = !blockBusy.value) {
                Icon(Icons.Default.MoreVert, "منوی گفت‌وگو")
            }
            // Dismiss requests are ignored while busy, so the menu stays open with the spinner
            // until the finally block closes it.
            DropdownMenu(
                expanded = showPvMenu.value,
                onDismissRequest = { if (!blockBusy.value) showPvMenu.value = false },
            ) {
                // Block/unblock is offered only when the other party is known (id 0 means unknown)
                if (blockable.value && otherId.value != 0L) {
                    // The label and icon tint follow blockedByMe: when it is true the item offers
                    // unblocking with the primary tint, otherwise blocking with the error tint.
                    DropdownMenuItem(
                        text = { Text(if (blockedByMe.value) "رفع مسدودیت" else "مسدود کردن") },
                        enabled = !blockBusy.value,
                        leadingIcon = {
                            if (blockBusy.value) {
                                // The spinner replaces the block icon while the request runs.
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(
                                    Icons.Default.Block,
                                    null,
                                    tint = if (blockedByMe.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                                )
                            }
                        },
                        onClick = {
                            val id = otherId.value
                            blockBusy.value = true
                            val unblock = blockedByMe.value
                            scope.launch {
                                // The id and the unblock flag are captured at click time, and the
                                // request asks for the opposite of the current state. For example,
                                // blockedByMe true sends false.
                                try {
                                    // A null result is turned into an exception, so it reaches the
                                    // same toast path as thrown errors.
                                    repo.setBlocked(id, !unblock) ?: error("خطا در بلاک/آنبلاک")
                                    // Local state flips only after a non-null result. On failure
                                    // blockedByMe keeps its old value.
                                    blockedByMe.value = !unblock
                                } catch (e: Exception) {
                                    // Shows the exception message, or a generic text when the
                                    // message is null.
                                    Toast.makeText(
                                        ctx,
                                        e.message ?: "خطا",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                } finally {
                                    // Runs on both success and failure, clearing the busy flag and
                                    // closing the menu.
                                    blockBusy.value = false
                                    showPvMenu.value = false
                                }
                            }
                        },
                    )
                }
                // The divider and the delete entry render even when the block item is hidden.
                HorizontalDivider()
                // Closes the menu and raises showDeleteConfirm. Whoever observes that state does
                // the actual deletion.
                DropdownMenuItem(
                    text = { Text("حذف گفت‌وگو", color = MaterialTheme.colorScheme.error) },
                    leadingIcon = { Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error) },
                    onClick = {
                        showPvMenu.value = false
                        showDeleteConfirm.value = true
                    },
                )
            }
        }
    }
}
