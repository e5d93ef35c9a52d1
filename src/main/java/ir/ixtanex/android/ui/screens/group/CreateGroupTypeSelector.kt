/*
 * Renders a two-segment single-choice toggle that writes the shared isChannel flag, which the
 * title, label, counter-free name label and submit handler read.
 */
package ir.ixtanex.android.ui.screens.group

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The empty icon lambdas replace the default checkmark shown on the selected segment.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.CreateGroupTypeSelector(isChannel: MutableState<Boolean>) { SegmentedButton(selected = !isChannel.value, onClick = { isChannel.value = false }, shape = SegmentedButtonDefaults.itemShape(0, 2), icon = {}, label = { Text("گروه") })
            // itemShape(1, 2) marks this as the second of two segments. Its selected state mirrors
            // the first segment's negation, so exactly one segment is selected at any time.
            SegmentedButton(selected = isChannel.value, onClick = { isChannel.value = true }, shape = SegmentedButtonDefaults.itemShape(1, 2), icon = {}, label = { Text("کانال") })
}
