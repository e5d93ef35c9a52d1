/*
 * Draws the change-password button's label. While the shared busy flag is true it shows a small 16
 * dp spinner instead; ChangePasswordAction sets that flag during the repository call.
 */
package ir.ixtanex.android.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class ChangePasswordButtonContent(
    private val changingPassState: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading the state here makes this content recompose when the flag changes.
        if (changingPassState.value) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Text("تغییر رمز")
        }
    }
}
