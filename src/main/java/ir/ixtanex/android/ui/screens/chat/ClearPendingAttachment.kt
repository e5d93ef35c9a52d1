/*
 * Returns a dismiss callback that clears the pending attachment only while attachBusy is false.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ClearPendingAttachment(
    attachBusy: MutableState<Boolean>,
    pendingAttachment: MutableState<PendingAttachment?>,
) = { if (!attachBusy.value) pendingAttachment.value = null; Unit }
