/*
 * Renders a text button that closes the unlock dialog through the dialog-visibility and passphrase
 * states it shares with the dialog.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelUnlockButtonContent(
    private val showUnlockDialog: MutableState<Boolean>,
    private val unlockPass: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The passphrase is cleared on cancel as well, so a reopened dialog starts with an empty
        // field.
        TextButton(
            onClick = {
                showUnlockDialog.value = false
                unlockPass.value = ""
            },
        ) { Text("انصراف") }
    }
}
