/*
 * Button label lambda: on each composition it reads lockCode and shows one text when the code is
 * blank and another otherwise.
 */
package ir.ixtanex.android.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal fun LockButtonLabel(
    lockCode: State<String>,
): @Composable RowScope.() -> Unit = {
    Text(
        if (lockCode.value.isBlank()) {
            "تنظیم کد"
        } else {
            "تغییر کد"
        },
    )
}
