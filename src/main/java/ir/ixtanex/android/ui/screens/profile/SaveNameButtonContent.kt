/*
 * Builds the save button's content, which reads savingNameState inside the lambda. It shows a 16
 * dp spinner while a name save runs and the save label otherwise, and recomposes when the flag
 * flips.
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

private fun createSaveNameButtonContent(
    savingNameState: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    if (savingNameState.value) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
    else Text("ذخیره")
}
