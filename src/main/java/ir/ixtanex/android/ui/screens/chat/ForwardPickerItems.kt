/*
 * Builds the lazy-list content for picking chats to forward to. Each ChatPreview gets a row with a
 * checkbox, its name and a subtitle, followed by a divider. The class is itself a LazyListScope
 * lambda, so an instance can be passed directly as list content. A row is checked when its chat id
 * is in the shared selected set, and that same state is passed to both the row-click handler and
 * the checkbox handler.
 */
package ir.ixtanex.android.ui.screens.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.ixtanex.android.data.model.ChatPreview

/** [LazyListScope] builder for forward picker rows. */
@Stable
internal class ForwardPickerItems(
    private val list: List<ChatPreview>,
    private val selected: MutableState<Set<Long>>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keys are chat ids, so ids must be unique within list, because the lazy list rejects
        // duplicate keys. All rows share one content type.
        scope.items(
            count = list.size,
            key = { idx -> list[idx].id },
            contentType = { null },
            itemContent = { idx ->
                val item = list[idx]
                val checked = item.id in selected.value
                val toggle = remember(checked, item) {
                    // This is keyed on checked as well as item, so a new handler is built whenever
                    // the row's selection changes instead of keeping one that holds a stale
                    // checked value.
                    ForwardPickerToggle(checked, item, selected)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = toggle)
                        .padding(horizontal = 0.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only item is a key here, because the Checkbox supplies the new checked value
                    // to this callback.
                    val onCheckChange = remember(item) { ForwardPickerSwitch(item, selected) }
                    Checkbox(
                        checked = checked,
                        onCheckedChange = onCheckChange,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The weight makes the text column take the width left over after the checkbox
                    // and spacer.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.name, maxLines = 1, style = MaterialTheme.typography.titleSmall)
                        // Private chats show the username, others their kind
                        val sub = when (item.kind) {
                            "pv" -> "@${item.username ?: ""}"
                            else -> if (item.isChannel == 1) "کانال" else "گروه"
                        }
                        Text(sub, style = MaterialTheme.typography.labelSmall)
                    }
                }
                HorizontalDivider()
            },
        )
    }
}
