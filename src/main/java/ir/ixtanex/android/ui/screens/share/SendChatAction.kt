/*
 * Wraps one sendNow call as a no-argument function that a button can trigger. Every constructor
 * value is captured at creation and forwarded, with the chosen chat passed as the last argument.
 */
package ir.ixtanex.android.ui.screens.share

import android.content.Context

import androidx.compose.runtime.MutableState

import ir.ixtanex.android.data.model.ChatPreview
import ir.ixtanex.android.data.repository.IxtanexRepository

import kotlinx.coroutines.CoroutineScope

internal class SendChatAction(private val chat: ChatPreview, private val scope: CoroutineScope, private val repo: IxtanexRepository, private val pending: PendingShare, private val ctx: Context, private val onDone: () -> Unit, private val sending: MutableState<Boolean>, private val progressText: MutableState<String?>) : () -> Unit { override fun invoke() { sendNow(scope, repo, pending, ctx, onDone, sending, progressText, chat) } }
