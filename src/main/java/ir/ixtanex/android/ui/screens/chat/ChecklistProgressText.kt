/*
 * Renders a checklist's progress as one line of text, with the done count first and the total
 * second.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.ixtanex.android.data.model.ChecklistPayload

@Composable
private fun ChecklistProgressText(checklist: ChecklistPayload) {
    Text("${checklist.done} از ${checklist.total}")
}
